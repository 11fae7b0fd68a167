/*
 * Shows one stored risk run result as graphics: a trend chart of the same risk's results over the
 * preceding periods, the deviation bands of its risk definition with the matching band
 * highlighted, and the risk's formula as element labels. The labels sit in a bottom-element panel
 * and a non-bottom panel, and each element has its own chart. The metadata step
 * (loadCustomControlMetas) loads the result named by the "resultid" custom parameter. It resolves
 * both formula lists, stores them serialized in the form's custom parameters with label keys,
 * element values and error messages, and builds the label panels. init, selectListBoxFlex,
 * onGetControl and click read those parameters back, and the page cache carries the selected label
 * key ("elementkey"), the visible panel ("listBoxId") and a short-lived "isfirst" flag.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * 风险结果-图形化指标结果查看
 */
public class FigureTargetResultPlugin extends AbstractResultPlugin implements RowClickEventListener, ClickListener, ListboxClickListener {
	/**
	 * Control key of the chart that plots the risk's own results per period; init fills it.
	 */
	private static final String KEY_TARGET_POIONTLINE ="targetpointline";
	/**
	 * Control key of the chart that plots the selected element's values; displayElementAndChart
	 * fills it.
	 */
	private static final String KEY_ELEMENT_POIONTLINE ="elementpointline";

	/**
	 * Entity of stored risk run results. It is loaded by id when the info label is clicked, and
	 * queried by risk, plan, orgs, period and calculation type to build the trend.
	 */
	private static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";

	private static final String FIELD_RISK = "risk";

	private static final String FIELD_ASSIGNORG = "assignorg";

	private static final String FIELD_RUNORG = "runorg";

	private static final String FIELD_PLANNUMBER = "plannumber";

	private static final String FIELD_RESULT = "result";

	/**
	 * 计算错误标识
	 */
	private static final String RISK_LEVEL_CAL_ERROR = "4";

	/**
	 * Listbox that switches between the bottom panel (KEY_DICENGFLEX) and the non-bottom panel
	 * (KEY_FEIDICENGFLEX); its item ids are these two panel keys.
	 */
	private static final String FIELD_LISTBOX = "listboxap";
	private static final String KEY_DICENGFLEX = "dicengflex";
	private static final String KEY_FEIDICENGFLEX = "feidicengflex";

	/**
	 * Formula type that marks an element entry. Only such entries get clickable labels and are
	 * picked for the element chart.
	 */
	private static final String ELEMENT_TYPE_1 = "1";

	/**
	 * 比率类型
	 */
	private static final String TYPE_RATE = "2";

	/**
	 * 不包含边界
	 */
	private static final String BORDER_NO_INCLUDE = "1";

	/**
	 * 包含边界
	 */
	private static final String BORDER_INCLUDE = "2";

	/**
	 * Gradient background for a highlighted deviation row, keyed by the row's risk level id. Level
	 * "0" maps to an empty string, and ids not listed give null.
	 */
	private static final Map<String, String>  RISK_SHOW_COLOR = new HashMap<String,String>(){
		{
			put("0","");
			put("1","linear-gradient(90deg,rgba(255,125,120,0.1) 0%,rgba(255,125,120,0.5) 50%,rgba(255,125,120,0.1) 100%)");
			put("2","linear-gradient(90deg,rgba(86,141,255,0.1) 0%,rgba(86,141,255,0.5) 50%,rgba(86,141,255,0.1) 100%)");
			put("3","linear-gradient(90deg,rgba(19,199,245,0.1) 0%,rgba(19,199,245,0.5) 50%,rgba(19,199,245,0.1) 100%)");
		}
	};

	private static final String ELEMENT_NAME = "elementname";

	/**
	 * Element master entity. It is read by number for its "bottom" flag, which picks the detail
	 * form, and its "typevalue" flag, which makes the element chart show rates.
	 */
	private static final String ENTITY_ELEMENT_INFO = "tdm_element_group";

	/**
	 * Label that tells how many months an element's value is shifted from the risk period.
	 */
	private static final String KEY_DEVIATIONTIME = "deviationtime";

	private static Log logger = LogFactory.getLog(FigureTargetResultPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// The "isfirst" marker exists only while super.afterCreateNewData runs.
		// displayElementAndChart checks it and raises no message then, so only the messages stored
		// by showErrorMsg are shown here.
		getPageCache().put("isfirst", "isfirst");
		super.afterCreateNewData(e);
		Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
		// The empty-field message takes precedence: when both messages are stored, only it is
		// shown.
		if(EmptyCheckUtils.isNotEmpty(map.get("isemptyfielderrormsg"))){
			showMessage(getView(), String.valueOf(map.get("isemptyfielderrormsg")));
		}else if(EmptyCheckUtils.isNotEmpty(map.get("isdenominatorzeroerrormsg"))){
			showMessage(getView(), String.valueOf(map.get("isdenominatorzeroerrormsg")));
		}
		// Once the marker is gone, later element selections raise their own message through
		// displayElementAndChart.
		getPageCache().remove("isfirst");
	}

	/**
	 * Fills the summary, the band table and both charts for the loaded run result. It then builds
	 * the element listbox and highlights the default element label chosen during metadata loading.
	 */
	@Override
	protected void init(DynamicObject riskResultDynamicObject) {
		// 风险定义动态对象
		DynamicObject riskDefineDynamicObject = riskResultDynamicObject.getDynamicObject(FIELD_RISK);
		// Org id as a string, searched for inside each deviation row's "orgs1" text below.
		String orgid = riskResultDynamicObject.getString("runorg.id");
		// Trend data for the chart: aligned "period", "result" and "isEmptyField" lists from
		// getTargetForPeriod.
		Map<String, List> resultMap = getTargetForPeriod(riskDefineDynamicObject.getLong("id"),
				riskResultDynamicObject.getDynamicObject(FIELD_RUNORG).getLong("id"),
				riskResultDynamicObject.getString(FIELD_PLANNUMBER),
				riskResultDynamicObject.getDynamicObject(FIELD_ASSIGNORG).getLong("id"),
				riskResultDynamicObject.getString("caltype"),
				riskResultDynamicObject.getDate("startdate"),
				riskResultDynamicObject.getDate("enddate"));

		// 基准值
		DynamicObjectCollection entryRows = riskDefineDynamicObject.getDynamicObjectCollection("entryentity");
		BigDecimal bmvalue = BigDecimal.ZERO;
		List<DynamicObject> pianchaList = null;
		// Rows without an item id, with item id "0" or without orgs1 are defaults; rows whose
		// orgs1 text contains the run org id are org-specific. The org-specific list wins when it
		// is not empty, and rows matching neither are dropped. With no entry rows the benchmark
		// stays zero and pianchaList stays null, so no band rows are drawn.
		if (EmptyCheckUtils.isNotEmpty(entryRows)) {
			List<DynamicObject> defaultPianchaList = new ArrayList<>();
			List<DynamicObject> customPianchaList = new ArrayList<>();
			for (DynamicObject riskDefinition : entryRows) {
				if (EmptyCheckUtils.isEmpty(riskDefinition.get("itemid")) || "0".equals(riskDefinition.get("itemid")) || EmptyCheckUtils.isEmpty(riskDefinition.get("orgs1"))) {
					defaultPianchaList.add(riskDefinition);
					continue;
				}
				if (String.valueOf(riskDefinition.get("orgs1")).indexOf(orgid) > -1) {
					customPianchaList.add(riskDefinition);
				}
			}
			pianchaList = EmptyCheckUtils.isEmpty(customPianchaList) ? defaultPianchaList : customPianchaList;
			if (EmptyCheckUtils.isNotEmpty(pianchaList)) {
				Object bmvalueTemp = pianchaList.get(0).get("bmvalue1");
				// The benchmark comes from the first row of the chosen list, rounded half-up to 4
				// decimals.
				bmvalue = BigDecimalUtil.toBigDecimal(bmvalueTemp).setScale(4, BigDecimal.ROUND_HALF_UP);
			}
		}
		String riskName = riskDefineDynamicObject.getString("name");
		Object resultValue = riskResultDynamicObject.get(FIELD_RESULT);
		// A result stored as the text "null" counts as missing. The summary then shows the
		// no-value string and no offset is computed.
		if (EmptyCheckUtils.isEmpty(resultValue) || "null".equalsIgnoreCase(String.valueOf(resultValue))) {
			resultValue = null;
		}
		// initRiskLevelShow uses this level id to decide whether any band may be highlighted;
		// level "4" suppresses highlighting.
		String rlevel = riskResultDynamicObject.getString("rlevel.id");
		//设置风险评级展示
		initRiskLevelShow(bmvalue, resultValue, riskDefineDynamicObject, rlevel, pianchaList);
		// True when the risk's "resultshow" is "2", so the trend chart is drawn as rates.
		boolean isRateDisplay = checkDisplayType(riskResultDynamicObject);
		// 初始化图表
		initChart(resultMap, riskName, KEY_TARGET_POIONTLINE, isRateDisplay);
		getModel().setValue("throughtitle", riskName);

		// Runs after the summary is filled because it reads "runorg" and "caltype" from the model
		// and the serialized formula lists from the custom parameters.
		initTargetThrough();



		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Default element key chosen in initTargetThroughFormula; giving it the highlight colors
		// makes the first bottom element appear selected.
		String keynew = formShowParameter.getCustomParam("elementkey");
		Map<String, Object> stylemap = new HashMap<>(8);
		stylemap.put("bc", "#5582F3");
		stylemap.put("fc", "#FFFFFF");
		if (keynew != null) {
			this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
		}
		// "relcaltips" is set during metadata loading when the risk definition was modified after
		// this result was computed.
		if (EmptyCheckUtils.isNotEmpty(formShowParameter.getCustomParams().get("relcaltips"))){
			this.getView().showTipNotification(String.valueOf(formShowParameter.getCustomParams().get("relcaltips")));
		}
	}



	/**
	 * Strips trailing zeros after a decimal point, then a dangling point: "12.500" becomes "12.5"
	 * and "3.000" becomes "3". Strings without a point, or starting with one, are returned
	 * unchanged, so "100" stays "100".
	 */
	public String replace(String s) {
		if (null != s && s.indexOf('.') > 0) {
			s = s.replaceAll("0+?$", "");//去掉多余的0
			s = s.replaceAll("[.]$", "");//如最后一位是.则去掉
		}
		return s;
	}

	/**
	 * Writes the benchmark and result summary, then one "entryrisk" row per deviation row with its
	 * level name, displayed range and a background. A row is highlighted only when its computed
	 * offset falls inside its range and the run level is not "4".
	 */
	private void initRiskLevelShow(BigDecimal bmvalue, Object resultValue,
								   DynamicObject riskDefineDynamicObject, String riskLevel, List<DynamicObject> pianchaList) {
		String resultShow=riskDefineDynamicObject.getString("resultshow");//结果展示方式
		//资料金额,比率	
		if("1".equals(resultShow)) {  
			this.getView().setVisible(Boolean.FALSE,"percentleft");//riskrate
			this.getView().setVisible(Boolean.FALSE,"percentright");//riskrate
			this.getModel().setValue("bmvalue",bmvalue);
			this.getModel().setValue("resultvalue", EmptyCheckUtils.isEmpty(resultValue) ? getFormatNoValueString() : BigDecimalUtil.setScale(resultValue,4));
		}else {  
			// 基准值
			if(EmptyCheckUtils.isEmpty(resultValue)){
				// Without a result, "percentleft" is hidden; "percentright" is always shown in
				// this layout.
				this.getView().setVisible(Boolean.FALSE,"percentleft");
			}
			this.getView().setVisible(Boolean.TRUE,"percentright");

			this.getModel().setValue("bmvalue",bmvalue.multiply(BigDecimalUtil.toBigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP));
			this.getModel().setValue("resultvalue", EmptyCheckUtils.isEmpty(resultValue) ? getFormatNoValueString() : BigDecimalUtil.toBigDecimal(resultValue).multiply(BigDecimalUtil.toBigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP));

		}

		boolean isRisk = false;
		if(EmptyCheckUtils.isNotEmpty(pianchaList)){
			// Clearing the entry first stops rows from an earlier call from staying next to the
			// new ones.
			this.getModel().deleteEntryData("entryrisk");
			for(DynamicObject pianchaRow:pianchaList){	
				Object offsetResult = null;
				String offsetType = pianchaRow.getString("offset");		//偏差方式
				final String benchMarking = pianchaRow.getString("benchmarking1");		//对标方式1
				
				// Each row uses its own benchmark for its offset and displayed range, not the
				// first-row benchmark taken in init.
				double bmValue = BigDecimalUtil.toBigDecimal(pianchaRow.get("bmvalue1")).doubleValue();

				int index = this.getModel().createNewEntryRow("entryrisk");//偏差分析
				//偏差范围
				String range=pianchaRow.getString("range");
				String rangemax=pianchaRow.getString("rangemax");
				
				// Missing bounds become the infinity markers before
				// RiskCalSerivce.getRangeValueString normalizes them.
				if(range==null) {
					range="-∞";
				}

				if(rangemax==null) {
					rangemax="+∞";
				}

				range = RiskCalSerivce.getRangeValueString(range);
				rangemax = RiskCalSerivce.getRangeValueString(rangemax);

				String levelid=pianchaRow.getString("rlevel.id");
				String  levelname=pianchaRow.getString("rlevel.name");
				this.getModel().setValue("grade",levelname,index);	//风险等级

				// Offsets are computed only for benchmarking "1"; otherwise offsetResult stays
				// null and the row cannot be highlighted. For a result of 0.15 against a benchmark
				// of 0.12, the rate offset is (0.15 - 0.12) / 0.12 * 100 = 25 and the amount
				// offset is 0.03. A missing result gives the text "null", which also counts as no
				// offset.
				if(TYPE_RATE.equals(offsetType)) {		//偏差类型 = 比率
					if("1".equals(benchMarking)) { 		//电子底稿：benchMarkingType_elec

						offsetResult = EmptyCheckUtils.isEmpty(resultValue) ? "null" :
								((Double.parseDouble(String.valueOf(resultValue)) - bmValue) / bmValue * 100);
					}
				}else {		//偏差类型 = 金额
					if("1".equals(benchMarking)) { 		//电子底稿：benchMarkingType_elec
						offsetResult = EmptyCheckUtils.isEmpty(resultValue) ? "null" :
								Double.parseDouble(String.valueOf(resultValue)) - bmValue;
					}
				}

				// 输出格式显示
				BigDecimal bigDecimalRange = BigDecimalUtil.toBigDecimal(range).compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) <= 0
						?
						BigDecimalUtil.toBigDecimal(range) :
						TYPE_RATE.equals(offsetType)
								?
								BigDecimalUtil.toBigDecimal(range) :
								BigDecimal.valueOf(bmValue).add(BigDecimalUtil.toBigDecimal(range));

				// Like the lower bound above, a bound is kept as is when it is a sentinel (at or
				// beyond the int limits) or the offset is a rate. An amount bound is shifted by
				// the row's benchmark to an absolute value, so benchmark 100 with range -10 and
				// rangemax 20 shows 90 to 120.
				BigDecimal bigDecimalRangemax = BigDecimalUtil.toBigDecimal(rangemax).compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0
						?
						BigDecimalUtil.toBigDecimal(rangemax) :
						TYPE_RATE.equals(offsetType)
								?
								BigDecimalUtil.toBigDecimal(rangemax) :
								BigDecimal.valueOf(bmValue).add(BigDecimalUtil.toBigDecimal(rangemax));


				// Zero shows as "0"; other bounds lose trailing zeros through replace.
				String rangeString = bigDecimalRange.compareTo(BigDecimal.ZERO) == 0
						?
						"0" :
						replace(String.valueOf(bigDecimalRange));
				String rangemaxString = bigDecimalRangemax.compareTo(BigDecimal.ZERO) == 0
						?
						"0" :
						replace(String.valueOf(bigDecimalRangemax));

				// Bounds at or beyond the int limits show as infinity. The second check also
				// catches a normalized range equal to the text of Integer.MIN_VALUE.
				if (bigDecimalRange.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) <= 0) {
					rangeString = "-∞";
				}
				if (String.valueOf(Integer.MIN_VALUE).equals(range)) {
					rangeString = "-∞";
				}
				if (bigDecimalRangemax.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0) {
					rangemaxString = "+∞";
				}

				// Percent texts used when resultShow is "2".
				String rangeString100 = bigDecimalRange.compareTo(BigDecimal.ZERO) == 0
						?
						"0" :
						rangeString;
				String rangemaxString100 = bigDecimalRangemax.compareTo(BigDecimal.ZERO) == 0
						?
						"0" :
						rangemaxString;

				// Offset type "1" bounds are multiplied by 100 with two decimals, so 0.05 becomes
				// "5.00%". Other types, including the rate type "2", only get the sign appended,
				// so 5 becomes "5%".
				if (offsetType.equalsIgnoreCase("1")) {
					rangeString100 = BigDecimalUtil.multiplyObject(rangeString100,new BigDecimal(100),2).toPlainString()+"%";
					rangemaxString100 = BigDecimalUtil.multiplyObject(rangemaxString100,new BigDecimal(100),2).toPlainString()+"%";
				}else{
					rangeString100 = rangeString100+"%";
					rangemaxString100 = rangemaxString100+"%";
				}

				// Sentinel bounds show as infinity whatever the percent conversion above produced.
				if (bigDecimalRange.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) <= 0) {
					rangeString100 = "-∞";
				}
				if (bigDecimalRangemax.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) >= 0) {
					rangemaxString100 = "+∞";
				}
				//输出格式显示 百分比显示
				if("2".equals(resultShow)){
					this.getModel().setValue("range",rangeString100,index);	//偏差范围起
					this.getModel().setValue("rangemax",rangemaxString100,index);	//偏差范围至
				}
				//输出格式显示 金额显示
				else{
					// The amount layout keeps the infinity markers as text and shows finite bounds
					// with four decimals.
					if(StringUtil.equals(rangeString,"-∞")){
						this.getModel().setValue("range",rangeString,index);	//偏差范围起
					}else{
						this.getModel().setValue("range",BigDecimalUtil.setScale(rangeString,4),index);	//偏差范围起
					}
					if(StringUtil.equals(rangemaxString,"+∞")){
						this.getModel().setValue("rangemax",rangemaxString,index);	//偏差范围至
					}else{
						this.getModel().setValue("rangemax",BigDecimalUtil.setScale(rangemaxString,4),index);	//偏差范围至
					}
				}


				//设置风险评级     

				boolean isBigThanMinBorder=false;
				boolean isSmallThanMaxBorder=false;
				// A row is judged only while the flag is false. The flag is reset after each
				// highlighted row, so each row is judged on its own unless the run level is "4".
				if(!isRisk){
					//如果偏差范围  判定为风险  边界不包含结果值  不判定为风险
					if(EmptyCheckUtils.isEmpty(offsetResult) || "null".equalsIgnoreCase(String.valueOf(offsetResult))){
						isRisk=false;
					}else{
						// The two border flags go in as false and are read only inside
						// analyzeOffSetBorder.
						isRisk=analyzeOffSetBorder(isRisk,pianchaRow,BigDecimalUtil.toBigDecimal(offsetResult).doubleValue(),isBigThanMinBorder,isSmallThanMaxBorder);
					}
				}
				// A risky row gets its level's gradient on "cardentryflex" and empty property maps
				// on the other card parts. Every other row gets the grey gradient, and with run
				// level "4" every row does.
				if(isRisk && !RISK_LEVEL_CAL_ERROR.equals(riskLevel)){
					Map<String, Object> propertiesMap = new HashMap<>(16);
					Map<String, Object> propertiesMap1 = new HashMap<>(16);

					Map<String, Object> pmap = new HashMap<>(16);
					propertiesMap.put("bgik", RISK_SHOW_COLOR.get(levelid));
					pmap.put("cardentryflex", propertiesMap);
					pmap.put("cardentryflexlevel", propertiesMap1);
					pmap.put("cardentrylineleft", propertiesMap1);
					pmap.put("cardentrylineright", propertiesMap1);
					pmap.put("cardentryflexsmall", propertiesMap1);
					pmap.put("cardentryflexbig",propertiesMap1);
					// Card styles are pushed to the client control by row index; the client proxy
					// is fetched anew for each row.
					ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
					client.invokeControlMethod("entryrisk", "setCustomProperties", new Object[]{ index , pmap });
					isRisk = false;
				}else{
					Map<String, Object> propertiesMap = new HashMap<>(1);
					propertiesMap.put("bgik", "linear-gradient(90deg,rgba(198,207,226,0.1) 0%,rgba(198,207,226,0.5) 50%,rgba(198,207,226,0.1) 100%)");
					Map<String, Object> pmap = new HashMap<>(1);
					pmap.put("cardentryflex", propertiesMap);
					ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
					client.invokeControlMethod("entryrisk", "setCustomProperties", new Object[]{ index , pmap });
				}
			}
		}
	}

	/**
	 * Returns true when the offset lies inside the row's range. minborder "1" needs offset >
	 * range, "2" also allows equality, and a raw range of "-∞" means no lower limit; maxborder
	 * works the same against rangemax and "+∞". Any other border code fails that side, so the row
	 * is not risky. With range 10 to 20, minborder "1" and maxborder "2", offset 10 is not risky
	 * and 20 is. Otherwise the passed-in isRisk is returned unchanged.
	 */
	private boolean analyzeOffSetBorder(boolean isRisk, DynamicObject pianchaRow,
			double offsetResult,boolean isBigThanMinBorder,boolean isSmallThanMaxBorder) {
		String minBorder=pianchaRow.getString("minborder");
		double ranged = RiskCalSerivce.getRangeBigDecimal(pianchaRow.getString("range")).doubleValue();
		String rangeString = pianchaRow.getString("range");
		String maxBorder=pianchaRow.getString("maxborder");
		double rangeMax =  RiskCalSerivce.getRangeBigDecimal(pianchaRow.getString("rangemax")).doubleValue();
		String rangeMaxString = pianchaRow.getString("rangemax");
		if((offsetResult > ranged || StringUtils.equals(rangeString, "-∞")) && BORDER_NO_INCLUDE.equals(minBorder)){
			isBigThanMinBorder=true;

		}else if((offsetResult >= ranged || StringUtils.equals(rangeString, "-∞")) && BORDER_INCLUDE.equals(minBorder)){
			isBigThanMinBorder=true;
		}
		if((offsetResult < rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_NO_INCLUDE.equals(maxBorder)){
			isSmallThanMaxBorder=true;
		}else if((offsetResult <= rangeMax || StringUtils.equals(rangeMaxString, "+∞")) && BORDER_INCLUDE.equals(maxBorder)){
			isSmallThanMaxBorder=true;
		}
		if(isBigThanMinBorder && isSmallThanMaxBorder){
			isRisk = true;
		}
		return isRisk;
	}

	/**
	 * init uses this to draw the trend chart as rates; only "resultshow" "2" counts as rate
	 * display.
	 */
	public boolean checkDisplayType(DynamicObject runResultDynamicObject) {
		boolean isRateDisplay = false;

		DynamicObject risk = runResultDynamicObject.getDynamicObject("risk");
		String displayType = risk.getString("resultshow");
		if (TYPE_RATE.equals(displayType)) {
			isRateDisplay = true;
		}
		return isRateDisplay;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Element labels are not registered here; onGetControl gives each one its click listener.
		Listbox listboxap = this.getControl(FIELD_LISTBOX);
		listboxap.addListboxClickListener(this);
		this.addItemClickListeners("toolbarap");
		Label infoLabel = this.getControl("eleinfolabel");
		infoLabel.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// The info label opens the detail form of the selected element, and "label_" keys only
		// move the highlight.
		if(source.getKey().equals("eleinfolabel")){
			FormShowParameter param = new FormShowParameter();
			// The page cache holds the user's choice; before any choice, the default key from
			// metadata loading is used.
			String elementKey = this.getPageCache().get("elementkey");
			if (EmptyCheckUtils.isEmpty(elementKey)) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				elementKey = formShowParameter.getCustomParam("elementkey");
			}
			if(EmptyCheckUtils.isEmpty(elementKey)){
				return;
			}
			// Split on "_&", part 2 is the element code. It finds the "code&&&value" entry that
			// createElementLabels recorded.
			final String[] elementKeyArr = elementKey.split("_&");
			String trueEleInfo = findTrueEleInfo(elementKeyArr[2]);
			final String[] trueEleInfoArr = trueEleInfo.split("&&&");
			Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
			final Object resultId = map.get("resultid");

			final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId,ENTITY_RUN_RESULT);
			Map<String, Object> customParams = new HashMap<>(4);
			// Part 0 of that entry is the element number, and part 1 is the displayed value text,
			// passed on as "eleval".
			customParams.put("number", trueEleInfoArr[0]);
			String orgid = ((DynamicObject) this.getModel().getValue(FIELD_RUNORG)).getString("id");
			customParams.put("orgid", orgid);
			// The default element period is the whole months spanned by the run result's start and
			// end dates.
			customParams.put("sssjq", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
			customParams.put("sssjz", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));
			customParams.put("runtime", dynamicObject.getDate("runtime"));
			customParams.put("eleval",trueEleInfoArr[1]);

			final DynamicObject[] eles = BusinessDataServiceHelper.load(ENTITY_ELEMENT_INFO, "bottom", new QFilter[]{new QFilter("number", "=",
					trueEleInfoArr[0])});
			if (EmptyCheckUtils.isEmpty(eles)) {
				return;
			}
			// The element's "bottom" flag picks the detail form, and also whether stored element
			// results refine the period.
			final boolean bottom = eles[0].getBoolean("bottom");
			if (bottom) {
				// Looks up stored element results for the same org, use type "0" and element.
				// Their start must be the first day of the start month, and their end the last day
				// of the end month or the exact end date. The newest by run time supplies a period
				// widened to whole months, and missing dates keep the defaults.
				QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid));
				QFilter usetypeFilter = new QFilter("usetype", "=", "0");
				QFilter elementFilter = new QFilter("element", "=", trueEleInfoArr[0]);

				QFilter startDataFilter = new QFilter("startdata", "=", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
				QFilter endDataFilter = new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));
				endDataFilter.or(new QFilter("enddata", "=",dynamicObject.getDate("enddate")));

				DynamicObject[] elementResults = BusinessDataServiceHelper.load("tdm_element_result","elestartdate,eleenddate",new QFilter[]{qFilter,usetypeFilter,elementFilter,startDataFilter,endDataFilter},"runtime desc");
				if(null!=elementResults && elementResults.length>0){
					Date elestartdate = elementResults[0].getDate("elestartdate");
					if(EmptyCheckUtils.isNotEmpty(elestartdate)){
						elestartdate = DateUtils.getFirstDateOfMonth(elestartdate);
					}

					Date eleenddate = elementResults[0].getDate("eleenddate");
					if(EmptyCheckUtils.isNotEmpty(eleenddate)){
						eleenddate = DateUtils.getLastDateOfMonth(eleenddate);
					}

					if(EmptyCheckUtils.isNotEmpty(elestartdate)){
						customParams.put("sssjq", elestartdate);
					}
					if(EmptyCheckUtils.isNotEmpty(eleenddate)){
						customParams.put("sssjz", eleenddate);
					}

				}

			}
			customParams.put("caltype",this.getModel().getValue("caltype"));
			// View-only modal; the form id depends on the bottom flag.
			param.setFormId(bottom ? "tdm_ele_bottom_info" : "tdm_element_info");
			param.setStatus(OperationStatus.VIEW);
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(param);
			return;
		}else if(source.getKey().startsWith("label_")){
			// Unstyles the previously selected label, records the new key in the page cache and
			// applies the highlight colors to it.
			String keynew = source.getKey();
			String keyold = this.getPageCache().get("elementkey");
			if (null == keyold) {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				keyold = formShowParameter.getCustomParam("elementkey");
			}
			this.getPageCache().put("elementkey", keynew);
			Map<String, Object> stylemap1 = new HashMap<String, Object>(8);
			stylemap1.put("bc", "#fff");
			stylemap1.put("fc", "#5E80EB");
			this.getView().updateControlMetadata(keyold.toLowerCase(), stylemap1);

			Map<String, Object> stylemap = new HashMap<String, Object>(8);
			stylemap.put("bc", "#5582F3");
			stylemap.put("fc", "#FFFFFF");
			if (keynew != null) {
				this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
			}

		}
	}

	/**
	 * Returns the first "code&&&value" entry whose code equals tempEleCode ignoring case.
	 * Bottom-panel entries come before non-bottom ones, so a code in both panels resolves to its
	 * bottom value. Throws KDBizException when nothing was recorded, and Optional.get throws
	 * NoSuchElementException when no entry matches.
	 */
	private String findTrueEleInfo(final String tempEleCode) {
		final Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
		if(EmptyCheckUtils.isEmpty(customMap.get("eletruekeys"))){
			throw new KDBizException("unknow exception");
		}
		List<String> trueKeys = (List)customMap.get("eletruekeys");

		return trueKeys.stream().filter( v -> {
			String[] arr = v.split("&&&");
			return arr[0].equalsIgnoreCase(tempEleCode);
		} ).findFirst().get();
	}

	/**
	 * 某个风险一年内的数据结果
	 */
	private Map<String, List> getTargetForPeriod(long risk, long runorg, String plannumber, long assignorg,
			String caltype,Date startDate,Date endDate) {
		logger.info("开始计算日期集合。");

		// Period labels in display order; result texts are matched to them by the same label
		// format built further down.
		List<String> periodList = new ArrayList<>();
		Map<String, List> mapResult = new HashMap<>();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);



		Date start = new Date();

		// Monthly: the calendar steps back 12 months, then forward one month at a time. This gives
		// twelve labels ending with the start date's own month, and start keeps the earliest step
		// as the query's lower bound.
		if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 12; i++) {
				calendar.add(Calendar.MONTH, 1);

				if (i == 0) {
					start = calendar.getTime();
				}

				String period = DateUtils.formatMonth(calendar.getTime());
				periodList.add(period);
			}

		} else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
			// Quarterly: four steps of three months give the four quarters ending with the start
			// date's quarter.
			final Map<String,String> quarterStr = new HashMap<String,String>(){
				{
					put("01","Q1");
					put("02","Q1");
					put("03","Q1");
					put("04","Q2");
					put("05","Q2");
					put("06","Q2");
					put("07","Q3");
					put("08","Q3");
					put("09","Q3");
					put("10","Q4");
					put("11","Q4");
					put("12","Q4");
				}
			};

			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 4; i++) {
				calendar.add(Calendar.MONTH, 3);
				if (i == 0) {
					start = calendar.getTime();
				}

				// The month of each step picks the quarter from the map, so a step landing in
				// month 05 gives "year-Q2".
				String dateStr = DateUtils.format(calendar.getTime());
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				periodList.add(year+"-"+quarterStr.get(month));
			}
		} else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
			// Half-yearly: two steps of six months give the half before the start date's half and
			// that half itself; months 7 to 12 count as the second half.
			calendar.add(Calendar.MONTH, -12);
			for (int i = 0; i < 2; i++) {
				calendar.add(Calendar.MONTH, 6);
				if (i == 0) {
					start = calendar.getTime();
				}

				String dateStr = DateUtils.format(calendar.getTime());
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半","FigureTargetResultPlugin_15","taxc-tctrc-formplugin",new Object[0]):ResManager.loadKDString("上半","FigureTargetResultPlugin_16","taxc-tctrc-formplugin",new Object[0]);
				periodList.add(String.format(ResManager.loadKDString("%s年","FigureTargetResultPlugin_6","taxc-tctrc-formplugin",new Object[0]),year+half));
			}
		} else {
			// Any other caltype is treated as yearly: the previous year and the start year.
			calendar.add(Calendar.YEAR, -2);
			for (int i = 0; i < 2; i++) {
				calendar.add(Calendar.YEAR, 1);
				if (i == 0) {
					start = calendar.getTime();
				}

				String dateStr = DateUtils.format(calendar.getTime());
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];

				periodList.add(String.format(ResManager.loadKDString("%s年","FigureTargetResultPlugin_6","taxc-tctrc-formplugin",new Object[0]),year));
			}
		}

		QFilter qrisk = new QFilter(FIELD_RISK, "=", risk);
		QFilter qplannumber = new QFilter(FIELD_PLANNUMBER, "=", plannumber);
		QFilter qrunorg = new QFilter(FIELD_RUNORG, "=", runorg);
		QFilter qassignorg = new QFilter(FIELD_ASSIGNORG, "=", assignorg);
		// Results count when they start on or after the earliest labeled step and end by the last
		// day of the end date's month. Risk, plan number, both orgs and caltype must match.
		QFilter qDate = new QFilter("startdate", ">=", start);
		QFilter qEndDate = new QFilter("enddate","<=",DateUtils.getLastDateOfMonth(endDate));
		QFilter qcaltype = new QFilter("caltype", "=", caltype);
		qDate.and(qEndDate);

		QFilter[] qcoll = new QFilter[] { qrisk, qplannumber, qrunorg, qassignorg,qDate,qcaltype};

		DynamicObject[] runResults = BusinessDataServiceHelper.load(ENTITY_RUN_RESULT, "result,startdate,isemptyfield", qcoll);


		// Both maps are keyed by period label; when several results share a label, the last one
		// loaded overwrites the earlier ones.
		Map<String,String> emptyFieldMap = new HashMap<>(runResults.length);
		Map<String, String> resultByPeriod = new HashMap<String, String>(runResults.length);
		// Each result's start date is turned into the same label format as periodList so the two
		// can be matched.
		for (DynamicObject runResult : runResults) {
			String dateStr = DateUtils.format(runResult.getDate("startdate"));
			if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				dateStr = year+"-"+month;
			} else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(caltype)) {
				final Map<String,String> quarterStr = new HashMap<String,String>(){
					{
						put("01","Q1");
						put("04","Q2");
						put("07","Q3");
						put("10","Q4");
					}
				};
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String month = timeStr[1];
				dateStr = year+"-"+quarterStr.get(month);
			} else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半","FigureTargetResultPlugin_15","taxc-tctrc-formplugin",new Object[0]):ResManager.loadKDString("上半","FigureTargetResultPlugin_16","taxc-tctrc-formplugin",new Object[0]);
				dateStr = String.format(ResManager.loadKDString("%s年","FigureTargetResultPlugin_6","taxc-tctrc-formplugin",new Object[0]),year+half);
			} else if (TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType().equals(caltype)) {
				String[] timeStr = dateStr.split("-");
				String year = timeStr[0];
				dateStr = String.format(ResManager.loadKDString("%s年","FigureTargetResultPlugin_6","taxc-tctrc-formplugin",new Object[0]),year);
			}
			logger.info("dateStr:"+dateStr+",result:"+runResult.getString("result")+",isemptyfield："+runResult.getString("isemptyfield"));
			resultByPeriod.put(dateStr, runResult.getString("result"));
			emptyFieldMap.put(dateStr,runResult.getString("isemptyfield"));
		}

		List<BigDecimal> resultList = new ArrayList<>(periodList.size());
		List<String> isEmptyFieldList = new ArrayList<>(periodList.size());
		// Lists are filled in period order, so index n of "result" and "isEmptyField" belongs to
		// label n. A period without a result looks up null.
		for (String period : periodList) {
			String val = resultByPeriod.get(period);
			String isEmptyFiled = emptyFieldMap.get(period);
			// Results are rounded half-up to four decimals to match the benchmark's scale.
			resultList.add(BigDecimalUtil.toBigDecimal(val).setScale(4, BigDecimal.ROUND_HALF_UP));
			isEmptyFieldList.add(isEmptyFiled);
		}

		mapResult.put("period", periodList);
		mapResult.put("result", resultList);
		mapResult.put("isEmptyField",isEmptyFieldList);
		logger.info("结束计算日期集合。getTargetForPeriod()");
		return mapResult;
	}

	/**
	 * Passes false, so it returns 0, and every element chart is drawn with no month shift and an
	 * empty shift label.
	 */
	private static int getDiffMonths(Date startDate, Date endDate, Date riskStart) {
		return getDiffMonths(startDate, endDate, riskStart, false);
	}

	/**
	 * 展示元素，图表，元素周期说明
	 */
	private void displayElementAndChart(Map<String, List> resultMap, String eleName, String control,String eleCode,String desc,int month,Map formulaMap) {
		// Fills the element area: the description (or the no-description text), the shift label,
		// an optional no-value message, the name label, and the chart when an element with this
		// code exists.
		if (null == desc || desc.isEmpty()) {
			this.getModel().setValue("elementdesc", ELEMENT_DESC_NO);//元素摘要
		}else{
			this.getModel().setValue("elementdesc", desc);//元素摘要
		}
		//偏差分析
		Label deviationLabel = this.getView().getControl(KEY_DEVIATIONTIME);
		// A negative month count reads as a forward shift, a positive one as backward, and zero
		// clears the label.
		if(0>month){
			deviationLabel.setText(String.format(ResManager.loadKDString("(此元素的取值向前偏移%s个月)","FigureTargetResultPlugin_9","taxc-tctrc-formplugin",new Object[0]),Math.abs(month)));
		}else if(0<month){
			deviationLabel.setText(String.format(ResManager.loadKDString("(此元素的取值向后偏移%个月)","FigureTargetResultPlugin_18","taxc-tctrc-formplugin",new Object[0]),Math.abs(month)));
		}else{
			deviationLabel.setText("");
		}
        /*如果元素取数口径，未选择其他信息项目，则“结果值”为空，此时会有提示信息”不影响风险结果计算，请访问“元素信息”导入对应的数据，并确认元素数据正确。”
          如果元素取数口径，选择了其他信息项目，且口径表达式的结果不为数字，则“结果值”为空，此时会有提示信息”不影响风险结果计算，请查看元素详情确认“元素数据”正确。
          */
		if(EmptyCheckUtils.isEmpty(getPageCache().get("isfirst")) && ("true".equals(formulaMap.get("isEmptyField")) || "true".equals(formulaMap.get("isDenominatorZero")))){
			// Not raised while "isfirst" is cached. The flags come from the formula entry map,
			// where they are compared as the text "true".
			showMessage(this.getView());
		}
		//元素名称
		Label label = this.getView().getControl(ELEMENT_NAME);
		label.setText(eleName);
		// The element's "typevalue" flag makes the chart show rates; when no element has this
		// code, the chart is left as it was.
		QFilter qFilter = new QFilter("number", "=", eleCode);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_ELEMENT_INFO, "typevalue", new QFilter[]{qFilter});
		if (null != dynamicObject) {
			boolean isScale = dynamicObject.getBoolean("typevalue");
			initChart(resultMap, eleName, control, isScale);
		}
	}

	@Override
	public void listboxClick(ListboxEvent event) {

		// Item ids are the panel keys, so this switches panels and selects the first element of
		// that panel.
		this.selectListBoxFlex(event.getItemId());
	}

	/**
	 * 获取时间偏离月数
	 */
	private static int getDiffMonths(Date startDate, Date endDate, Date riskStart,boolean deviation) {
		// Counts whole calendar months from riskStart to startDate from the Date year and month
		// fields, ignoring days. A startDate two months before riskStart gives -2.
		if(deviation){
			return (startDate.getYear()-riskStart.getYear())*12 + (startDate.getMonth()-riskStart.getMonth());
		}else{
			return 0;
		}

	}
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// Label panels are built while control metadata is loaded; the custom parameters set along
		// the way are what init and the handlers read.
		initTargetThroughFormula(e);
	}

	private void initTargetThroughFormula(LoadCustomControlMetasArgs e) {
		final FormShowParameter formParamter = (FormShowParameter)e.getSource();
		final Map<String, Object> customerParam = formParamter.getCustomParams();
		Object result = customerParam.get("resultid");
		// Without a result id, no labels or formula parameters are built.
		if(result == null) return;

		// The id must arrive as a Long for this cast.
		long resultId = (Long)result;

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");
		final Date lastRunTime = dynamicObject.getDate("runtime");
		final DynamicObject riskObject = dynamicObject.getDynamicObject("risk");
		final String riskCode = riskObject.getString("number");
		final String riskName = riskObject.getString("name");
		final Date riskModifyTime = riskObject.getDate("modifytime");
		final String jsonNew = riskObject.getString("json");
		// A risk definition edited after this run sets the tip that init shows.
		if(null != riskModifyTime && riskModifyTime.compareTo(lastRunTime)>0){
			formParamter.setCustomParam("relcaltips",ResManager.loadKDString("风险定义有改变，建议重新计算这条风险结果。","FigureTargetResultPlugin_17","taxc-tctrc-formplugin",new Object[0]));
		}
		final String jsonHistory = dynamicObject.getString("json");
		// The formula text stored with the result is preferred; the risk's current text is used
		// only when the result has none.
		final String json = EmptyCheckUtils.isEmpty(jsonHistory)?jsonNew:jsonHistory;
		// The list resolved with type "0" fills the non-bottom panel and also drives the error
		// messages; type "1" fills the bottom panel.
		String type = "0";
		//开始日期
		Date startdate = dynamicObject.getDate("startdate");
		Date enddate = dynamicObject.getDate("enddate");
		formParamter.setCustomParam("startdate", startdate);
		formParamter.setCustomParam("enddate", enddate);

		final String orgid = dynamicObject.getDynamicObject("runorg").getString("id");
		logger.info("startdate:"+startdate+",enddate:"+enddate+",riskCode:"+riskCode+",type:"+type+",orgid:"+orgid);

		// All enabled element info keyed by code, shared by both queries and by label building.
		Map<String,DynamicObject> code2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
		List<Formula> formulasNo = RiskCalSerivce.queryFormula(json, type, startdate, enddate, orgid,code2EleInfoMap);
		showErrorMsg(formulasNo,json,formParamter);
		formulasNo.forEach(v -> logger.info("startdate:"+v.getStartDate()+""));

		try {
			// Stored before setFormula prepends its two entries, so the stored lists hold only the
			// resolved entries; selectListBoxFlex and onGetControl shift label indexes by 2 for
			// that. A serialization failure is logged and leaves the parameter unset.
			formParamter.setCustomParam("formulasNo", SerializationUtils.toJsonString(formulasNo));
		} catch (Exception e1) {
			logger.error("formulasNo公式转换出错。",e1);
		}

		type = "1";
		logger.info("startdate:"+startdate+",enddate:"+enddate+",riskCode:"+riskCode+",type:"+type+",orgid:"+orgid);

		List<Formula> formulas = RiskCalSerivce.queryFormula(json, type, startdate, enddate, orgid,code2EleInfoMap);
		try {
			formParamter.setCustomParam("formulas", SerializationUtils.toJsonString(formulas));
		} catch (Exception e1) {
			logger.error("formulas公式转换出错。",e1);
		}

		// Picks the first bottom element as the default. i starts at 2 so it equals the element's
		// position after addFormula puts the risk name and "=" in front: a first-entry element
		// gets index 2.
		int i = 2;
		for (Formula f : formulas) {
			if (!"1".equals(f.getType())) {
				i++;
				continue;
			}
			formParamter.setCustomParam("eleName", f.getName());
			formParamter.setCustomParam("eleNumber", f.getCode());
			formParamter.setCustomParam("elementdesc",f.getDescribe());

			final String keynew = "label_&bottom_&" + f.getCode() + "_&" + i;
			formParamter.setCustomParam("elementkey", keynew);
			break;
		}

		// Non-bottom first, then bottom. createElementLabels keeps earlier keys after new ones, so
		// both panels' keys end up recorded, bottom ones first.
		setFormula(e, formulasNo, KEY_FEIDICENGFLEX, riskName,code2EleInfoMap);
		setFormula(e, formulas, KEY_DICENGFLEX, riskName,code2EleInfoMap);
	}

	/**
	 * Picks the error message, if any, that afterCreateNewData shows. The fields count as all
	 * empty unless an element (type "1") has isEmptyField "false" or a type "3" entry exists; an
	 * empty list also counts as all empty. Otherwise each element code's first occurrence in the
	 * formula text is replaced by its value, and remaining "null" texts by "0".
	 * RiskCalSerivce.isDenominatorZero then decides whether the zero-denominator message is
	 * stored.
	 */
	private void showErrorMsg(List<Formula> formulasNo, String json, FormShowParameter formParamter) {
		Boolean isEmptyField = Boolean.TRUE;
		for (Formula formula : formulasNo) {
			if("1".equalsIgnoreCase(formula.getType())){
				json = json.replaceFirst(formula.getCode(),String.valueOf(formula.getValue()));
				if("false".equalsIgnoreCase(formula.getIsEmptyField())){
					isEmptyField = Boolean.FALSE;
				}
			}else if("3".equalsIgnoreCase(formula.getType())){
				isEmptyField = Boolean.FALSE;
			}
		}
		//风险如果所有取数口径信息项目都未录入，提示禁止使用风险功能，请先录入数据。
		if(isEmptyField){
			formParamter.getCustomParams().put("isemptyfielderrormsg",getCalNoValueMessage());
		}else{
			String json2 = json.replaceAll("null", "0");
			Boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(json2);
			if(isDenominatorZero){
				formParamter.getCustomParams().put("isdenominatorzeroerrormsg",getCalNoValueMessage());
			}
		}
	}

	/**
	 * Prepends the risk name and "=" to the passed list, changing it, then builds the labels.
	 * Their items are registered as the children of the panel control flexKey.
	 */
	private void setFormula(LoadCustomControlMetasArgs e, List<Formula> formulas, String flexKey, String riskName,Map<String,DynamicObject> code2EleInfoMap) {
		boolean isBottom = KEY_DICENGFLEX.equals(flexKey);
		addFormula(formulas, riskName);
		final FlexPanelAp flex = createElementLabels(riskName, formulas, e, isBottom,code2EleInfoMap);
		Map<String, Object> mapHead = new HashMap<>();
		List<Collection> entryFlexCollectionList = new ArrayList<>();
		Collection firstCollection = (Collection) flex.createControl().get("items");
		entryFlexCollectionList.addAll(firstCollection);
		mapHead.put("id", flexKey);
		mapHead.put("items", entryFlexCollectionList);
		e.getItems().add(mapHead);
	}

	/**
	 * Inserting at position 0 twice leaves the risk name first and "=" second, so the panel reads
	 * "riskName = ...".
	 */
	private void addFormula(List<Formula> formulas, String riskName) {
		Formula equalFormula = new Formula("0", "=");
		formulas.add(0, equalFormula);
		Formula quotaformula = new Formula("0", riskName);
		formulas.add(0, quotaformula);
	}

	/**
	 * Fills the listbox and shows the bottom panel with its first element. It then looks up the
	 * default element from the custom parameters and draws its chart.
	 */
	private void initTargetThrough() {
		Listbox listboxap = this.getControl(FIELD_LISTBOX);
		List<ListboxItem> items = new ArrayList<>();
		items.add(new ListboxItem(KEY_DICENGFLEX, ResManager.loadKDString(
				"底层元素","FigureTargetResultPlugin_7","taxc-tctrc-formplugin", new Object[0])));
		items.add(new ListboxItem(KEY_FEIDICENGFLEX, ResManager.loadKDString(
				"非底层元素","FigureTargetResultPlugin_8","taxc-tctrc-formplugin", new Object[0])));
		listboxap.addItems(items);

		selectListBoxFlex(KEY_DICENGFLEX);

		long orgid = ((DynamicObject) this.getModel().getValue(FIELD_RUNORG)).getLong("id");
		final Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
		final String elementCode = (String)customMap.get("eleNumber");



		final String caltype = (String) this.getModel().getValue("caltype");
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		final String elementKey = (String)customMap.get("elementkey");
		int eleIndex = 0;
		// The part after the third "_&" is the label index used to find the entry in the stored
		// bottom list.
		if (null != elementKey && !elementKey.isEmpty()) {
			eleIndex = Integer.parseInt(elementKey.split("_&")[3]);
		}
		List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) customParams.get("formulas"),
				List.class);
		int ii = 0;
		// Uses the list entry at position eleIndex, and only when it is an element entry with the
		// default code; otherwise nothing more is drawn.
		for (Map<String, String> map : list) {
			if (eleIndex != ii) {
				ii++;
				continue;
			}
			if (!ELEMENT_TYPE_1.equals(map.get("type")) || !elementCode.equals(map.get("code"))) {
				ii++;
				continue;
			}
			final Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(map.get("startDate")));
			final Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(map.get("endDate")));
			final String eleName = map.get("name");
			final Date riskStart = DateUtils.stringToDate((String) customParams.get("startdate"));
			int months = getDiffMonths(startDate, endDate,riskStart);
			final Map<String, List> resultMap = getElementsByPeriod(orgid, elementCode, caltype, startDate, endDate, months);

			final String eleDesc = (String)customMap.get("elementdesc");
			displayElementAndChart(resultMap,eleName,KEY_ELEMENT_POIONTLINE,elementCode,eleDesc,months,map);

			break;
		}
	}

	/**
	 * 动态加载公式控件
	 *@param flexkey
	 * @return
	 */
	protected FlexPanelAp createElementLabels(String flexkey, List<Formula> formulas, LoadCustomControlMetasArgs e,boolean isBottom,Map<String,DynamicObject> code2EleInfoMap) {
		// Builds one label per formula entry, clickable only for elements. Each records its label
		// key and "code&&&value" text in the custom parameters, and keys and texts from earlier
		// calls are kept after the new ones. Calling it once per panel therefore collects both
		// panels.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey(flexkey);
		final List<String> elementKeys = new ArrayList<>();

		final List<String> eleTrueKeys = new ArrayList<>(10);
		FormShowParameter formParamter = (FormShowParameter) e.getSource();
		if (formulas != null && formulas.size() != 0) {
			for (int i = 0; i < formulas.size(); i++) {
				final Formula formula = formulas.get(i);
				boolean clickable = formula.getType().equals("1");
				final String labelKey = createElementLableKey(formula, i, isBottom);
				final StringBuilder value = new StringBuilder();
				String elementNumber = formula.getCode();
				DynamicObject element = code2EleInfoMap.get(elementNumber);
				boolean isRateTypeElement =  false;
				if(element!=null){
					isRateTypeElement = element.getBoolean("typevalue");
				}
				// The no-value string replaces the number when the element has no data or its
				// denominator is zero.
				if (!"true".equals(formulas.get(i).getIsEmptyField()) && !"true".equals(formulas.get(i).getIsDenominatorZero())) {
					BigDecimal decimal = BigDecimalUtil.toBigDecimal(formulas.get(i).getValue());
					// Rate-type elements are shown as percentages only in the non-bottom panel.
					// For example, 0.1234 shows as "12.34%", rounded half-up to two decimals.
					if(isRateTypeElement && !isBottom){
						value.append(decimal.multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP)).append('%');
					}else{
						value.append(BigDecimalUtil.setScale(decimal,4));
					}
				} else {
					value.append(getFormatNoValueString());
				}
				final LabelAp label = createLabel(labelKey, StringUtils.trim(formulas.get(i).getName()), value.toString(), clickable);
				flex.getItems().add(label);
				elementKeys.add(labelKey);

				// The same value text shown on the label is recorded, so the detail form gets what
				// was displayed.
				eleTrueKeys.add(elementNumber + "&&&" + value);
			}
		}
		List<String> cachedElementKeys = formParamter.getCustomParam("elementKeys");

		if(null != cachedElementKeys){
			elementKeys.addAll(cachedElementKeys);
		}

		List<String> cachedEleTrueKeys = formParamter.getCustomParam("eletruekeys");

		if(null!= cachedEleTrueKeys ){
			eleTrueKeys.addAll(cachedEleTrueKeys);
		}

		formParamter.setCustomParam("eletruekeys",eleTrueKeys);
		// key列表
		formParamter.setCustomParam("elementKeys", elementKeys);
		return flex;
	}



	/**
	 * listBoxId tells onGetControl which stored list the clicked labels belong to.
	 */
	private void selectListBoxFlex(String itemId) {
		this.getPageCache().put("listBoxId",itemId);
		long orgid = ((DynamicObject) this.getModel().getValue(FIELD_RUNORG)).getLong("id");
		final String caltype = (String) this.getModel().getValue("caltype");
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		List<Map<String, String>> list;
		if (itemId.equals(KEY_DICENGFLEX)) {
			this.getView().setVisible(Boolean.TRUE, KEY_DICENGFLEX);
			this.getView().setVisible(Boolean.FALSE, KEY_FEIDICENGFLEX);
			list = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) customParams.get("formulas"),
					List.class);
		} else {
			this.getView().setVisible(Boolean.FALSE, KEY_DICENGFLEX);
			this.getView().setVisible(Boolean.TRUE, KEY_FEIDICENGFLEX);
			list = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) customParams.get("formulasNo"),
					List.class);
		}
		// Label indexes start at 2 because the two leading labels (risk name and "=") are not in
		// the stored list.
		int i = 2;
		FormShowParameter formParamter = this.getView().getFormShowParameter();
		String keynew = "";
		for (Map<String, String> map : list) {
			if (!ELEMENT_TYPE_1.equals(map.get("type"))) {
				i++;
				continue;
			}
			final String eleDesc = map.get("describe");
			final String elementCode = map.get("code");
			String riskName = map.get("name");
			// The key marks the panel: "bottom_&" for the bottom panel, "bottomno_&" for the
			// other.
			String bottomStr = itemId.equals(KEY_DICENGFLEX) ? "bottom_&" : "bottomno_&";
			keynew = "label_&" + bottomStr + elementCode + "_&" + i;
			final Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(map.get("startDate")));
			final Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(map.get("endDate")));
			final Date riskStart = DateUtils.stringToDate((String) customParams.get("startdate"));
			int months = getDiffMonths(startDate, endDate,riskStart);
			final Map<String, List> resultMap = getElementsByPeriod(orgid,elementCode,caltype,startDate,endDate,months);
			displayElementAndChart(resultMap,riskName,KEY_ELEMENT_POIONTLINE,elementCode,eleDesc,months,map);
			break;
		}

		// The old key comes from the page cache or the default. It loses the highlight, and the
		// new key of this panel's first element gets it.
		String keyold = this.getPageCache().get("elementkey");
		if (null == keyold) {
			keyold = formParamter.getCustomParam("elementkey");
		}
		this.getPageCache().put("elementkey", keynew);
		Map<String, Object> stylemap1 = new HashMap<String, Object>(8);
		stylemap1.put("bc", "#fff");
		stylemap1.put("fc", "#5E80EB");
		if (keyold != null) {
			this.getView().updateControlMetadata(keyold.toLowerCase(), stylemap1);
		}
		Map<String, Object> stylemap = new HashMap<String, Object>(8);
		stylemap.put("bc", "#5582F3");
		stylemap.put("fc", "#FFFFFF");
		this.getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		// Supplies a Label bound to this view, with this plugin as click listener, for every
		// "label_" key; other keys return without a control.
		if (key.startsWith("label_")) {
			Label elementLabel = new Label();
			elementLabel.setKey(key);
			elementLabel.setView(getView());
			elementLabel.addClickListener(this);
			e.setControl(elementLabel);
		} else {
			return;
		}

		// After supplying the control, the element area and chart are redrawn for this label, so
		// each label control request updates the element view.
		long orgid = ((DynamicObject) this.getModel().getValue(FIELD_RUNORG)).getLong("id");
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		List<String> elementKeys = (List<String>) customParams.get("elementKeys");
		String elementCode = "";
		int eleIndex=0;
		// Code and index come from the recorded key that equals this key ignoring case; without a
		// match the code stays "" and no entry matches below.
		for (String elementKey : elementKeys) {
			if (elementKey.equalsIgnoreCase(key)) {
				elementCode = elementKey.split("_&")[2];
				eleIndex= Integer.parseInt(elementKey.split("_&")[3]);
				break;
			}
		}

		final String listBoxId = this.getPageCache().get("listBoxId");
		List<Map<String, String>> list = new ArrayList<>();
		// The visible panel from the page cache picks the stored list. Any value other than
		// "dicengflex", including none, means the non-bottom list.
		if( "dicengflex".equals(listBoxId)){
			list = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) customParams.get("formulas"),
					List.class);
		}else{
			list = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) customParams.get("formulasNo"),
					List.class);
		}
		int ii = 0;
		for (Map<String, String> map : list) {
			// Stored lists lack the two leading entries, so label index n maps to list position n
			// - 2; index 2 is the first entry.
			if (eleIndex-2 != ii) {
				ii++;
				continue;
			}
			if (!ELEMENT_TYPE_1.equals(map.get("type")) || !elementCode.equals(map.get("code"))) {
				ii++;
				continue;
			}
			final String desc = map.get("describe");
			//元素名称
			Label label = this.getView().getControl(ELEMENT_NAME);
			String eleName = map.get("name");
			label.setText(eleName);
			final Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(map.get("startDate")));
			final Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(map.get("endDate")));
			final Date riskStart = DateUtils.stringToDate((String) customParams.get("startdate"));
			int months = getDiffMonths(startDate, endDate,riskStart);
			final String caltype = (String) this.getModel().getValue("caltype");
			Map<String, List> resultMap = getElementsByPeriod(orgid,elementCode,caltype,startDate,endDate,months);

			displayElementAndChart(resultMap,eleName,KEY_ELEMENT_POIONTLINE,elementCode,desc,months,map);
			break;
		}
	}
}
