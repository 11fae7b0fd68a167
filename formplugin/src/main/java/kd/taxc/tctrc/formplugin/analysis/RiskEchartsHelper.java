/*
 * Static helpers that fill Kingdee chart controls with ECharts-style options for risk analysis
 * views: a stacked ranking bar chart, a score trend line, a distribution pie and a year-on-year
 * histogram. Each draw method clears or fills one chart control, builds its axes through private
 * axis builders, adds series with data, sets legend and margins, and ends with refresh. All axis
 * builders hide ticks and share the grey axis line from setLineColor. Raw option maps are passed
 * through setPropValue using ECharts property names. The ranking methods
 * createCategoryAxisForRank, createValueAxisForRank and createBarSeries only configure the
 * BarChart they are given and never call refresh.
 */
package kd.taxc.tctrc.formplugin.analysis;

import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tctrc.common.checkup.CheckupConstant;
import kd.taxc.tctrc.common.constant.RiskConstant;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class RiskEchartsHelper {

    private static Log logger = LogFactory.getLog(RiskEchartsHelper.class);

    /**
     * Margin used for the top, left and right of the trend chart and for the left and right of the
     * year-on-year chart.
     */
    private static final String POSITION_VALUE="30px";


    /**
     * @description 创建堆叠图类目轴
     **/
    public static Axis createCategoryAxisForRank(BarChart barChart,String name,List<String> demensions,boolean isX) {
        // Builds the category axis on X or Y depending on isX, so the same helper serves both
        // horizontal and vertical ranking bars.
        Axis axis = null;
        if (isX) {
            axis = barChart.createXAxis(name, AxisType.category);
        } else {
            axis = barChart.createYAxis(name, AxisType.category);
        }
        axis.setCategorys(demensions);
        Map<String,Object> axisTick=new HashMap<>();
        // An interval of 0 on both tick and label makes every category show instead of letting
        // ECharts skip crowded ones, and the labels are tilted 20 degrees.
        axisTick.put("interval",0);
        axisTick.put("show",false);
        axis.setPropValue("axisTick",axisTick);
        Map<String,Object> axisLabel=new HashMap<>();
        axisLabel.put("interval",0);
        axisLabel.put("rotate",20);
        axis.setPropValue("axisLabel",axisLabel);
        setLineColor(axis,"#999999");
        return axis;
    }

    private static void setLineColor(Axis axis, String color) {
        // Replaces the whole axisLine property with one that holds only lineStyle.color, so any
        // earlier axisLine setting on this axis is overwritten.
        Map<String,Object> axisLineMap=new HashMap<>();
        Map<String,Object> lineStyleMap=new HashMap<>();
        lineStyleMap.put("color",color);
        axisLineMap.put("lineStyle",lineStyleMap);
        axis.setPropValue("axisLine",axisLineMap);
    }

    public static Axis createValueAxisForRank(BarChart barChart,String name,boolean isX) {
        // The value axis gets dotted light grey split lines, and this method also turns on the
        // chart-wide tooltip, which is not an axis setting.
        Axis axis = null;
        if (isX) {
            axis = barChart.createXAxis(name, AxisType.value);
        } else {
            axis = barChart.createYAxis(name, AxisType.value);
        }
        Map<String,Object> axisTick=new HashMap<>();
        axisTick.put("show",false);
        axis.setPropValue("axisTick",axisTick);
        Map<String,Object> splitLine=new HashMap<>();
        Map<String,Object> lineStyle=new HashMap<>();
        lineStyle.put("type","dotted");
        lineStyle.put("color","#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine",splitLine);
        setLineColor(axis,"#999999");
        barChart.setShowTooltip(true);
        return axis;
    }

    /**
     * @description 生成bar的series
     **/
    public static void createBarSeries(BarChart barChart, String name, Number[] values, String color,Boolean flag) {
        // Every bar series uses the stack name "stack", so series added to the same chart pile on
        // each other per category.
        BarSeries barSeries = barChart.createBarSeries(name);
        barSeries.setStack("stack");
        // With flag false the bars get a fixed 25px width. With flag true a vertical dataZoom is
        // added to the chart showing the last 25 values: for example, 40 values give startValue 15
        // and endValue 40, and the mouse wheel or mouse move scrolls that window.
        if (!flag){
            barSeries.setBarWidth("25px");
        }else {
            int length = values.length;
            Map<String, Object> dataZoom=new HashMap<>();
            dataZoom.put("show",true);
            dataZoom.put("moveOnMouseWheel",true);
            dataZoom.put("moveOnMouseMove",true);
            dataZoom.put("startValue",length-25);
            dataZoom.put("endValue",length);
            dataZoom.put("orient","vertical");
            barChart.addProperty("dataZoom",dataZoom);
        }
        barSeries.setColor(color);
        barSeries.setAnimationDuration(2000);
        Label label = new Label();
        label.setPosition(Position.insideRight);
        label.setShow(false);
        barSeries.setLabel(label);
        // Rewrites the caller's array in place: any value whose intValue is 0 becomes null, so no
        // segment is drawn for it. Because intValue truncates, 0.7 also becomes null while 1.2
        // stays.
        for (int i=0;i<values.length;i++){
            Number n=values[i];
            if (n.intValue()==0){
                values[i] = null ;
            }
        }
        barSeries.setData(values);
    }


    /**
     * @description 趋势图
     **/
    public static void drawTrendChart(Map<String, BigDecimal> valueMap, PointLineChart chart) {
        //清除之前数据
        chart.clearData();
        // Categories and values are both read from the same map's entry set in iteration order, so
        // month i pairs with value i; a LinkedHashMap keeps them in insertion order.
        List<String> categorys = valueMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
        Axis xAxis = createCategoryAxisForTrent(chart,ResManager.loadKDString("月份",
                "RiskEchartsHelper_0", "taxc-tctrc-formplugin"));
        xAxis.setCategorys(categorys);
        // Scores are rounded half up to two decimals, so 3.455 becomes 3.46 and 3.454 becomes
        // 3.45.
        List<BigDecimal> outputValues = valueMap.entrySet().stream().map(e-> e.getValue().setScale(2,BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
        createLineForTrend(chart,outputValues);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setLegendVertical(false);
        chart.setShowLegend(false);
        chart.setMargin(Position.top, POSITION_VALUE);
        chart.setMargin(Position.right, POSITION_VALUE);
        chart.setMargin(Position.left, POSITION_VALUE);
        chart.setMargin(Position.bottom,"0px");
        chart.setName(new LocaleString(ResManager.loadKDString("",
                "RiskEchartsHelper_1", "taxc-tctrc-formplugin")));
        chart.setTitleAlign(XAlign.left, YAlign.top);
        chart.refresh();
    }

    private static Axis createCategoryAxisForTrent(PointLineChart pointLineChart, String name) {
        // The axis name is placed at the end of the bottom X axis with a gap of 5 and zero
        // padding, and the ticks are hidden.
        Axis axis = pointLineChart.createXAxis(name, AxisType.category);
        axis.setPropValue("nameLocation","end");
        axis.setPropValue("position","bottom");
        Map<String,Object> axisTick=new HashMap<>();
        axisTick.put("show",false);
        axis.setPropValue("axisTick",axisTick);
        axis.setPropValue("nameGap","5");
        Map nameTextStyle=new HashMap();
        int[] padding={0,0,0,0};
        nameTextStyle.put("padding",padding);
        axis.setPropValue("nameTextStyle",nameTextStyle);
        setLineColor(axis,"#999999");
        return axis;
    }

    /**
     * @description 趋势图值轴及折线
     **/
    private static void createLineForTrend(PointLineChart chart, List<BigDecimal> outputValues) {
        // Creates the Y axis first, then the single line series in #9EB8FF carrying the rounded
        // scores; both labels come from localized resources.
        createValueAxisForTrend(chart,ResManager.loadKDString("(得分)",
                "RiskEchartsHelper_2", "taxc-tctrc-formplugin"));
        createLineSeriesForTrend(chart, ResManager.loadKDString("风险得分",
                "RiskEchartsHelper_3", "taxc-tctrc-formplugin"), outputValues, "#9EB8FF");
    }


    /**
     * @description 创建趋势图值轴
     **/
    private static Axis createValueAxisForTrend(PointLineChart pointLineChart, String name) {
        Axis axis = pointLineChart.createYAxis(name,AxisType.value);
        Map<String,Object> splitLine= Maps.newHashMap();
        Map<String,Object> lineStyle= Maps.newHashMap();
        lineStyle.put("type","dotted");
        lineStyle.put("color","#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine",splitLine);
        Map<String,Object> axisTick=new HashMap<>();
        axisTick.put("show",false);
        axis.setPropValue("axisTick",axisTick);
        Map nameTextStyle=new HashMap();
        // The padding order is top, right, bottom, left, so the -20 moves the axis name to the
        // left.
        int[] padding={0,0,0,-20};
        nameTextStyle.put("padding",padding);
        axis.setPropValue("nameTextStyle",nameTextStyle);
        setLineColor(axis,"#999999");
        pointLineChart.setShowTooltip(true);
        return axis;
    }

    private static void createLineSeriesForTrend(PointLineChart pointLineChart,String name,List<BigDecimal> values,String color) {
        LineSeries lineSeries = pointLineChart.createLineSeries(name);
        lineSeries.setItemColor(color);
        // toArray copies the BigDecimal list into the Number[] that setData takes.
        lineSeries.setData(values.toArray(new Number[0]));
    }


    public static void drawDistributeChart(Map<String, Integer> collectMap, PieChart pieChart,String useto) {
        // Clears the previous pie data so that repeated calls do not add slices to old ones.
        pieChart.clearData();
        PieSeries series = pieChart.createSeries(ResManager.loadKDString("",
                "RiskEchartsHelper_1", "taxc-tctrc-formplugin"));
        Iterator<Map.Entry<String, Integer>> iterator = collectMap.entrySet().iterator();
        int i = 0;
        // Each map entry becomes one slice named by its key. For useto "0", colors cycle through
        // the RiskConstant palette and i rises on each entry. For "1", the key text before the
        // first "|" is looked up in CheckupConstant's map, so "A|B" looks up "A"; the color found
        // there is used when present, otherwise the checkup palette is used, and i advances only
        // on those fallbacks. Any other useto adds no slices.
        while (iterator.hasNext()){
            Map.Entry<String, Integer> entry = iterator.next();
            if ("0".equals(useto)){
                series.addData(new ItemValue(entry.getKey(), entry.getValue(),setColor(i++,false)));
            }else if ("1".equals(useto)){
                String key = entry.getKey().split("\\|")[0];
                series.addData(new ItemValue(entry.getKey(), entry.getValue(), EmptyCheckUtils.isNotEmpty(CheckupConstant.getMap().get(key)) ? CheckupConstant.getMap().get(key) : setCheckupColor(i++,false)));
            }
        }
        Map<String,Object> itemNormalStyle = series.getItemNormalStyle();
        Map<String,Object> lableMap=new HashMap<>();
        lableMap.put("show",true);
        lableMap.put("position","left");
        itemNormalStyle.put("label",lableMap);
        Map<String,Object> lableLineMap=new HashMap<>();
        lableLineMap.put("show",true);
        itemNormalStyle.put("labelLine",lableLineMap);
        // Draws a ring with a 50% inner and 70% outer radius, with labels on the left of each
        // slice joined by lead lines.
        series.setRadius("50%","70%");
        // The series' option map is reached by reflection, and the emphasis label is then written
        // into its itemStyle entry.
        Map<String, Object> values = getValues(series);
        setEmphasisLabel(values);
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(false);
        // The tooltip triggers per slice; the legend alignment, hover-only selection and padding
        // are set even though the legend is hidden.
        pieChart.addTooltip("trigger","item");
        pieChart.setLegendAlign(XAlign.right, YAlign.top);
        pieChart.setLegendVertical(false);
        pieChart.setLegendPropValue("selectedMode","onlyHover");
        pieChart.setLegendPropValue("padding",new Integer[]{80,50,20,20});
        pieChart.refresh();
    }

    private static Map<String, Object> getValues(PieSeries series) {
        // Finds the declared no-argument getValues method on kd.bos.form.chart.Series, makes it
        // accessible and invokes it on the pie series. A null result becomes an empty map, and any
        // exception is logged and returns null; in both cases setEmphasisLabel does nothing.
        try {
            Class<?> clazz = Class.forName("kd.bos.form.chart.Series");
            Method getValues = clazz.getDeclaredMethod("getValues");
            AccessibleObject.setAccessible(new AccessibleObject[]{getValues},true);
            Object invoke = getValues.invoke(series, (Object[]) null);
            return null == invoke ? new HashMap<>(16) : (Map<String, Object>) invoke;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    private static void setEmphasisLabel(Map<String, Object> values) {
        // Skips null or empty maps. Otherwise it writes an emphasis entry into the existing
        // itemStyle map, so hovering a slice shows a bold 24px label and hides its lead line.
        // itemStyle must already be present as a map.
        if(null != values && values.size()>0){
            Map<String, Object> itemStyle = (Map<String, Object>) values.get("itemStyle");
            Map<String,Object> emphasisMap=new HashMap<>();
            Map<String,Object> labelMap=new HashMap<>();
            Map<String,Object> textStyleMap=new HashMap<>();
            textStyleMap.put("fontSize","24");
            textStyleMap.put("fontWeight","bold");
            labelMap.put("show",true);
            labelMap.put("textStyle",textStyleMap);
            emphasisMap.put("label",labelMap);
            Map<String,Object> labelLineMap=new HashMap<>();
            labelLineMap.put("show",false);
            emphasisMap.put("labelLine",labelLineMap);
            itemStyle.put("emphasis",emphasisMap);
        }
    }


    private static String setColor(int idx,boolean isEnd) {
        // Picks a palette color by index modulo the palette size, so with 6 colors index 8 gives
        // color 2. When isEnd is true and the index is a multiple of the size, color 1 is returned
        // instead of color 0; both shown callers pass false.
        List<String> colors = RiskConstant.getColors();
        if (idx % colors.size() ==0 && isEnd){
            return colors.get(1);
        }
        return colors.get(idx % colors.size());
    }

    private static String setCheckupColor(int idx,boolean isEnd) {
        // Uses the same rule as setColor, but over the checkup palette.
        List<String> colors = RiskConstant.getCheckupColors();
        if (idx % colors.size() ==0 && isEnd){
            return colors.get(1);
        }
        return colors.get(idx % colors.size());
    }


    /**
     * @description 同比堆积图
     **/
    public static void drawTongbiChart(Map<String, BigDecimal> currentAmountMap, Map<String, BigDecimal> previousAmountMap,
                                       HistogramChart customchart, Date endDate,Boolean flag) {
        // Returns without touching the chart when either map is null; empty maps still reach
        // refresh and draw an empty chart.
        if (currentAmountMap == null || previousAmountMap == null) {
            return;
        }
        // Category labels come only from the current map's keys. Previous values are matched to
        // them by position in iteration order, not by key, so both maps need the same keys in the
        // same order.
        List<String> categorys = currentAmountMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
        //本年
        List<BigDecimal> currentValues = currentAmountMap.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
        //去年
        List<BigDecimal> previousValues = previousAmountMap.entrySet().stream().map(e -> e.getValue()).collect(Collectors.toList());
        // The dotted split line is added to the Y axis here, because createValueAxisForAnalysis
        // does not set one.
        Axis valueAxis = createValueAxisForAnalysis(customchart, ResManager.loadKDString("(得分)",
                "RiskEchartsHelper_2", "taxc-tctrc-formplugin"),false);
        Map<String,Object> splitLine=new HashMap<>();
        Map<String,Object> lineStyle=new HashMap<>();
        lineStyle.put("type","dotted");
        lineStyle.put("color","#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        valueAxis.setPropValue("splitLine",splitLine);
        createCategoryAxisForAnalysis(customchart, "", categorys,true);
        // The series names are built from the end date's year and the year before through the same
        // localized pattern, so year Y gives one name for Y and one for Y-1.
        int year = DateUtils.getYearOfDate(endDate);
        String yearName = String.format(ResManager.loadKDString("%s年",
                "RiskEchartsHelper_4", "taxc-tctrc-formplugin"), year);
        String previousYearName = String.format(ResManager.loadKDString("%s年",
                "RiskEchartsHelper_4", "taxc-tctrc-formplugin"), year - 1);
        // The previous-year series is created first with isyear "0", and the current year second
        // with "1", so each gets a different gradient.
        createHistogramSeriesForAnalysis(customchart,
                ResManager.loadKDString(previousYearName,"Taxanalysis_2","RiskEchartsHelper_5"),
                previousValues.toArray(new Number[0]),"0",flag);
        createHistogramSeriesForAnalysis(customchart,
                ResManager.loadKDString(yearName,"Taxanalysis_taxc-tctrc-formplugin","RiskEchartsHelper_5"),
                currentValues.toArray(new Number[0]),"1",flag);

        customchart.setName(new LocaleString(""));
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        // The legend padding order is top, right, bottom, left.
        customchart.setLegendPropValue("padding", new Integer[]{0,30,0,35});
        customchart.setMargin(Position.top, "20px");
        customchart.setMargin(Position.right, POSITION_VALUE);
        customchart.setMargin(Position.left, POSITION_VALUE);
        customchart.setShowLegend(true);
        customchart.setShowTooltip(true);
        customchart.setLegendVertical(false);
        customchart.refresh();
    }

    /**
     * @description 同比轴、value轴
     **/
    private static Axis createValueAxisForAnalysis(HistogramChart histogramChart,String name,boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.value);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.value);
        }
        // The axis name sits 5 from the axis, its padding shifts it 20 to the left with 2 at the
        // bottom, and the ticks are hidden.
        axis.setPropValue("nameGap","5");
        Map nameTextStyle=new HashMap();
        int[] padding={0,0,2,-20};
        nameTextStyle.put("padding",padding);
        axis.setPropValue("nameTextStyle",nameTextStyle);
        Map<String, Object> axisTick=new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis,"#999999");
        return axis;
    }


    /**
     * @description 同比column轴
     **/
    private static Axis createCategoryAxisForAnalysis(HistogramChart histogramChart,String name,List<String> demensions,boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = histogramChart.createXAxis(name, AxisType.category);
        } else {
            axis = histogramChart.createYAxis(name, AxisType.category);
        }
        // Lists the given categories on the axis with ticks hidden and a light grey split line,
        // and also enables the chart tooltip.
        axis.setCategorys(demensions);
        Map<String,Object> axisTick=new HashMap<>();
        axisTick.put("show",false);
        axis.setPropValue("axisTick",axisTick);
        Map<String,Object> splitLine=new HashMap<>();
        Map<String,Object> lineStyle=new HashMap<>();
        lineStyle.put("color","#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine",splitLine);
        setLineColor(axis,"#999999");
        histogramChart.setShowTooltip(true);
        return axis;
    }

    /**
     * @description 同比series
     **/
    private static void createHistogramSeriesForAnalysis(HistogramChart histogramChart, String name, Number[] values,String isyear,Boolean flag) {
        BarSeries histogramSeries = histogramChart.createSeries(name);
        // With flag false the bar width is fixed at 25px; with flag true the width is left to the
        // chart.
        if (!flag){
            histogramSeries.setBarWidth("25px");
        }
        Map<String, Object> dataLabels= Maps.newHashMap();
        // The dataLabels format shows each point's y value with one decimal.
        dataLabels.put("format","{point.y:.1f}");
        histogramSeries.setPropValue("dataLabels", dataLabels);
        histogramSeries.setAnimationDuration(2000);
        Label label = new Label();
        label.setPosition(Position.insideBottom);
        label.setShow(false);
        histogramSeries.setLabel(label);
        Map normalStyle=new HashMap();
        Map itemStyle=new HashMap();
        // The color value is the source text of an ECharts LinearGradient expression running from
        // offset 0 to 1. An isyear of "1" selects one pair of stops and any other value selects
        // the other. The path itemStyle.normal.color is then registered with addFuncPath, marking
        // where this expression text sits.
        normalStyle.put("color","1".equals(isyear)?"new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#6DDBDC'}, {\"offset\": 1, \"color\": '#5CC0DA'}])":"new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '#7DBFFF'}, {\"offset\": 1, \"color\": '#568DFF'}])");
        itemStyle.put("normal",normalStyle);
        histogramSeries.setPropValue("itemStyle",itemStyle);
        ArrayList funcPath=new ArrayList();
        funcPath.add("itemStyle");
        funcPath.add("normal");
        funcPath.add("color");
        histogramSeries.addFuncPath(funcPath);
        // Clears the label set above, which leaves the series with no label.
        histogramSeries.setLabel((Label) null);
        // Values strictly between -0.001 and 0.001 are replaced by BigDecimal.ZERO in the caller's
        // array, so 0.0004 becomes 0 while 0.002 is kept.
        for (int i=0;i<values.length;i++){
            if(values[i].floatValue()<0.001 && values[i].floatValue()>-0.001){
                values[i] = BigDecimal.ZERO ;
            }
        }
        histogramSeries.setData(values);
    }
}
