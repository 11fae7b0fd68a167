/*
 * Builds a risk-check result page from the run records linked to a result. init turns each
 * record's JSON filter conditions into a card of labels. Clicking an element label in a card fills
 * a second panel with that element's formula breakdown, and that panel's items drive a trend chart
 * and a detail form. The page cache carries state between events: the keys of controls to delete
 * on rebuild, the highlighted label of each panel, the default element picked while building, and
 * element numbers in their stored case. afterBindData replays the default element so the formula
 * panel and chart are filled without a click.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.StringUtil;

/**
 * Handles both control lookups (onGetControl) and label clicks. Shared state lives only in the
 * page cache, so each event re-reads it rather than relying on instance fields.
 */
public class ElementVerifyResultPlugin extends AbstractResultPlugin implements ClickListener {

	/**
	 * Page-cache key for the comma-joined fieldid values of the records loaded by init.
	 */
	private static final String CURRENT_ELEMENT_RESULT_ID = "current_field_id";
	
	private static final String IS_EMPTY_FIELD = "isemptyfield";
	
	private static final String IS_DENOMINATOR_ZERO = "isdenominatorzero";

	public static final String TRUE_STRING = "true";

	private static final String TDM_ELEMENT_GROUP_ENTITY = "tdm_element_group";
	
	private static final String TCTRC_RESULT_RECORDS_ENTITY = "tctrc_result_records";
	
	private static final String TDM_ELEMENT_RESULT_ENTITY = "tdm_element_result";
	
	
	/**
	 * Container that receives the formula panel built by setFormula; its old children are removed
	 * through the keys cached under ELE_FORMULA_KEYS and ELE_FORMULA_PARENT_KEYS.
	 */
	private static final String ELE_FORMULA_FLEX = "flexpanelap11";

	/**
	 * Page-cache key for the first clickable element label found by bindClick; afterBindData reads
	 * it to open that element by default.
	 */
	private static final String ELE_DEFAULT_FIRST_CODE_KEY = "eledefaultfirstcodekey";
	
	/**
	 * Page-cache key for the first clickable formula item; its third "_&" part is the element code
	 * charted after the formula panel is rebuilt.
	 */
	private static final String DEFAULT_FIRST_ELE_BY_CHAT = "defaultFirstEleByChat";
	
	/**
	 * Page-cache key for element numbers in their stored case, used by getTrueEleCode to undo the
	 * lowercasing of control keys.
	 */
	private static final String ELEMENT_TRUE_KEYS = "elementTrueKeys";
	
	private static final String ELE_FORMULA_KEYS = "eleformulakeys";
	
	private static final String ELE_FORMULA_PARENT_KEYS = "eleformulaparentkeys";
	
	/**
	 * 公式中的要素的点击caches
	 * */
	private static final String ITEM_CLICK_KEY_CACHE = "item_click_key_cache";
	
	/**
	 * 最下面的要素的项目的点击caches
	 * */
	private static final String DISPLAY_ITEM_CLICK_KEY_CACHE = "display_item_click_key_cache";
	
	private static Log logger = LogFactory.getLog(ElementVerifyResultPlugin.class);

	@Override
	protected void init(DynamicObject dynamicObject) {
		// 关联风险运行记录
		QFilter filter = new QFilter("resultid", "=", dynamicObject.get("id"));
		// Only the ids are fetched here; the full rows are loaded next with the fields the cards
		// need.
		DynamicObjectCollection records = QueryServiceHelper.query(TCTRC_RESULT_RECORDS_ENTITY, "id", new QFilter[] { filter });
		List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
		logger.info("开始查询核对项卡片，风险运行记录表。");
		
		DynamicObject[] resultRecords = BusinessDataServiceHelper.load(TCTRC_RESULT_RECORDS_ENTITY,
				"id,title,fieldid,text,isrisk,json_tag,exist",
				new QFilter[] { new QFilter("id", "in", idList) });
		
		// A later call first removes the cards that the previous call added and recorded in
		// "filterKeyStr", then builds them again.
		Container container = getView().getControl("flexpanelapfliter");
		String filterKeyStr = this.getPageCache().get("filterKeyStr");
		StringBuilder keyStr = new StringBuilder();
		if (null!= filterKeyStr) {
			String[] filterKeys = filterKeyStr.split(",");
			for (String filterKey : filterKeys) {
				container.deleteControls(new String[] {filterKey});
			}
		}
		{
			// row counts only records that produce a card, so a record with an empty json_tag does
			// not shift which card is treated as the first.
			int row =0;
			boolean lengthMoreThenOne = resultRecords.length>1;
			// Shared across all cards so that only one element label on the whole page gets the
			// default highlight.
			Boolean isFirstEle = Boolean.TRUE;
			/** 核对项卡片 */
			for (DynamicObject record : resultRecords) {
				Boolean isFirstOne = row == 0 ? Boolean.TRUE : Boolean.FALSE;
				String jsonTag = record.getString("json_tag");
				if (StringUtils.isNotEmpty(jsonTag)) {
					logger.info("json_tag:"+jsonTag);
					List<FilterElement> elements = SerializationUtils.fromJsonStringToList(jsonTag, FilterElement.class);
					elements = filterEleNumber(elements);
					/**
					 * 描述标签
					 */
					ArrayList<Map<String, Object>> items = new ArrayList<>();
					// An "exist" value of "1" or empty selects the "risk when these exist"
					// wording; any other value selects the "not exist" wording.
					String title = "1".equalsIgnoreCase(record.getString("exist")) || StringUtil.isEmpty(record.getString("exist")) ?
							ResManager.loadKDString("存在以下情况时判定为风险", "ElementVerifyResultPlugin_1", "taxc-tctrc-formplugin", new Object[0]) :
								ResManager.loadKDString("不存在以下情况时判定为风险。", "ElementVerifyResultPlugin_2", "taxc-tctrc-formplugin", new Object[0]);
					String nametitle = record.getString("title");
					// With several records every card after the first is prefixed with the "and"
					// text. For example, with three records the second and third titles read as
					// continuations of the first.
					if (resultRecords.length>1) {
						title = lengthMoreThenOne && isFirstOne ? 
								title : String.format(ResManager.loadKDString("且%s", "ElementVerifyResultPlugin_3", "taxc-tctrc-formplugin", new Object[0]),title);
					}
					LabelAp infoLabelAp = createLabelAp("title_"+record.getString("fieldid"), title);
					infoLabelAp.setForeColor("#999");
					items.add(infoLabelAp.createControl());
					//标题
					LabelAp nametitleap = createLabelAp("nametitle_"+record.getString("fieldid"), nametitle);
					nametitleap.setForeColor("#1b1b28");
					items.add(nametitleap.createControl());
					// The keys of both labels and of this panel are recorded in keyStr so that a
					// later init can delete exactly this card.
					String key = row +"FlexPanelApEntity";
					FlexPanelAp labels = LabelUtils.createFlex(key, elements);
					isFirstEle = bindClick(labels, record, elements,isFirstEle);
					keyStr.append(infoLabelAp.getKey()).append(',').append(nametitleap.getKey()).append(',').append(key).append(',');
					items.add(labels.createControl());
					container.addControls(items);
					row++;
				}
			}
			// Uses every loaded record, including those skipped above for an empty json_tag.
			if(resultRecords.length>0) {
				List<String> elementResultIdList = new ArrayList<>(resultRecords.length);
				for (DynamicObject object : resultRecords) {
					elementResultIdList.add(object.getString("fieldid"));
				}
				getPageCache().put(CURRENT_ELEMENT_RESULT_ID, String.join(",", elementResultIdList));
			}
			// Always written, even as an empty string, so a second init deletes what this one added.
			getPageCache().put("filterKeyStr", keyStr.toString());
		}
		
	}

	/**
	 * Replaces the display value of each condition's element and contrast element with the
	 * element's name from tdm_element_group. Ids are gathered into a set first so one query serves
	 * all conditions. Contrast ids equal to "undefined" are left out of the query. An id with no
	 * matching row keeps its original value. The list is changed in place and returned.
	 */
	private List<FilterElement> filterEleNumber(List<FilterElement> elements) {
		// 获取所有的要素表id
		Set<String> ids = new HashSet<>();
		for (FilterElement element : elements) {
			if (null!= element.getElement() && StringUtil.isNotEmpty(element.getElement().getId())) {
				ids.add(element.getElement().getId());
			}
			if (null!= element.getContrastValue()
					&& null!=element.getContrastValue().getElement()
					&&StringUtil.isNotEmpty(element.getContrastValue().getElement().getId())
					&& !"undefined".equalsIgnoreCase(element.getContrastValue().getElement().getId())) {
				ids.add(element.getContrastValue().getElement().getId());
			}
		}
		DynamicObject[] dynamicObjects = getEleInfosByIds(new ArrayList<>(ids));
		// elementid -> name
		Map<String, String> id2EleNameMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(k->k.getString("id"), v->v.getString("name")));
		for (FilterElement element : elements) {
			boolean hasElementName = null!= element.getElement() && null != id2EleNameMap &&
					null!= id2EleNameMap.get(element.getElement().getId());
			if (hasElementName) {
				element.getElement().setValue(id2EleNameMap.get(element.getElement().getId()));
			}
			
			boolean hasContrastElementName =null!= element.getContrastValue()
					&& null!=element.getContrastValue().getElement()
					&& null != id2EleNameMap &&
					null!= id2EleNameMap.get(element.getContrastValue().getElement().getId());
			if (hasContrastElementName) {
				element.getContrastValue().getElement().setValue(id2EleNameMap.get(element.getContrastValue().getElement().getId()));
			}
		}
		
		return elements;
	}

	private DynamicObject[] getEleInfosByIds(List<String> ids) {
		return BusinessDataServiceHelper.load(TDM_ELEMENT_GROUP_ENTITY,"id,element,name,elementdef,value,startdata,enddata,runtime,bottom,formula",
				new QFilter[] {new QFilter("id","in",ids.stream().map(v ->Long.parseLong(v)).collect(Collectors.toList()))});
	}

	/**
	 * Reacts to two key families. Keys starting "label_element_&" belong to condition cards: the
	 * fifth "_"-separated part holds comma-separated element ids, whose first loaded row drives
	 * the formula panel, and the default formula item is then charted. Keys starting
	 * "label_&bottom" belong to formula items, and the code in the third "_&" part is charted
	 * directly. Each family keeps its own highlight cache, so highlighting a card element does not
	 * clear the highlighted formula item.
	 */
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if (key.startsWith("label_element_&")) {
			setClickStyle(key.toLowerCase(), ITEM_CLICK_KEY_CACHE);
			String[] arr = key.split("_");
			// Keys with fewer than five parts carry no element ids, so only the highlight changes.
			if (EmptyCheckUtils.isEmpty(arr) || arr.length < 5) {
				return;
			}
			String elementIds = arr[4];
			// 获取计算结果
			DynamicObject[] eleGroups = BusinessDataServiceHelper.load(TDM_ELEMENT_GROUP_ENTITY, "id,number,element,name,elementdef,value,startdata,enddata,runtime,bottom,formula",
					new QFilter[] { new QFilter("id", "in",
							Arrays.stream(elementIds.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList())) });

			if (null == eleGroups || eleGroups.length == 0) {
				return;
			}
			Map<String, DynamicObject> ele2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
			initResultShowForm(eleGroups,  ele2EleInfoMap);
			// Set by createElementLabels during initResultShowForm just above, so it names an item
			// of the panel that was just rebuilt.
			String defaultFirstEleKey = this.getPageCache().get(DEFAULT_FIRST_ELE_BY_CHAT);
			if (StringUtils.isNotEmpty(defaultFirstEleKey)) {
				String eleCode = defaultFirstEleKey.split("_&")[2];
				initChart(eleCode);
			}
			
			return;
		}else if(key.startsWith("label_&bottom")){
			// 最下方的项目点击。
			setClickStyle(key.toLowerCase(), DISPLAY_ITEM_CLICK_KEY_CACHE);
			String eleCode = key.split("_&")[2];
			initChart(eleCode);
		}
	}
	
	/** 更新点击色颜色 */
	private void setClickStyle(String key, String itemClickKeyCache) {
		// Lowercased because the cached keys and the metadata updates use the lowercase form; the
		// previous key is reset before the new one is stored.
		key = key.toLowerCase();
		// 清除之前点击变更的颜色
		clearLastClickStyle(itemClickKeyCache);
		// 点击项目设置颜色
		doSetClickStyle(key);
		//缓存点击的key
		cacheCurrentClickKey(key, itemClickKeyCache);
	}

	private void cacheCurrentClickKey(String key, String itemClickKeyCache) {
		this.getPageCache().put(itemClickKeyCache,key);
	}

	private void doSetClickStyle(String key) {
		Map<String, Object> stylemap = new HashMap(8);
		stylemap.put("bc", "#5582F3");
		stylemap.put("fc", "#FFFFFF");
		getView().updateControlMetadata(key.toLowerCase(), stylemap);
	}

	private void clearLastClickStyle(String itemClickKeyCache) {
		if(null!=this.getPageCache().get(itemClickKeyCache)) {
			//更新原来点击颜色
			String lastClickKey = this.getPageCache().get(itemClickKeyCache);
			Map<String, Object> stylemap1 = new HashMap(8);
			stylemap1.put("bc", "#fff");
			stylemap1.put("fc", "#5E80EB");
			getView().updateControlMetadata(lastClickKey.toLowerCase(), stylemap1);
		}
	}

	/**
	 * Fills the description, name and chart for one element. The code is first mapped back to its
	 * stored case. Nothing is shown unless both the period result and the element definition
	 * exist. The series comes from getElementsByPeriod for the form's org, calc type and dates. A
	 * message is shown when the result is flagged as a zero denominator or an empty field, and the
	 * chart is still drawn.
	 */
	private void initChart(String eleCode) {
		eleCode = getTrueEleCode(eleCode);
		DynamicObject  runorg  =(DynamicObject) getModel().getValue("runorg");
		DynamicObject eleResult = getEleInfo(eleCode);
		DynamicObject eleInfo = getEleInfoByCode(eleCode);
		if (null == eleResult || null==eleInfo) {
			return;
		}
		String caltype = (String) getModel().getValue("caltype");
		Date startDate = (Date) getModel().getValue("startdate");
		Date endDate = (Date) getModel().getValue("enddate");
		String eleName = eleResult.getString("name");
		String isEmptyField =eleResult.getString(IS_EMPTY_FIELD);
		String isDenominatorZero = eleResult.getString(IS_DENOMINATOR_ZERO);
		String desc = eleInfo.getString("describe");
		Label eledesc = getView().getControl("eledesc");
		if(EmptyCheckUtils.isEmpty(desc)) {
			eledesc.setText(ELEMENT_DESC_NO);
		}else {
			eledesc.setText(desc);
		}
		Label label = getView().getControl("elementname");
		label.setText(eleName);
		Map<String, List> resultMap = getElementsByPeriod(runorg.getLong("id"), eleCode, caltype, startDate, endDate, 0);
		if (TRUE_STRING.equals(isDenominatorZero)) {
			showMessage(getView());
		} else if (TRUE_STRING.equals(isEmptyField)) {
			showMessage(getView());
		}
		initChart(resultMap, eleName, "pointlinechartap", false);
	}

	/**
	 * Control keys are lowercased, so a code cut from one may differ in case from the stored
	 * number. The first cached number that matches while ignoring case is returned. An empty cache
	 * returns the code unchanged.
	 */
	private String getTrueEleCode(String eleCode) {
		String keys =getPageCache().get(ELEMENT_TRUE_KEYS);
		if(StringUtils.isEmpty(keys)) {
			return eleCode;
		}
		return Arrays.stream(keys.split(",")).filter(v->eleCode.equalsIgnoreCase(v)).findFirst().get();
	}

	/**
	 * Finds the element result for the form's org, usetype "0" and this element. The start date
	 * must equal the form's start date after a format and parse round trip. The end date must
	 * equal the last day of the end date's month, in either the round-tripped or the raw form.
	 * Rows are ordered by runtime ascending, so the earliest run wins; no match returns null.
	 */
	private DynamicObject getEleInfo(String eleCode) {
		DynamicObject  runorg  =(DynamicObject) getModel().getValue("runorg");
		Date startDate = (Date) getModel().getValue("startdate");
		Date endDate = (Date) getModel().getValue("enddate");
		QFilter elementFilter = new QFilter("element", "=", eleCode);
		QFilter startDataFilter = new QFilter("startdata", "=", DateUtils.stringToDate(DateUtils.format(startDate)));
		QFilter endDataFilter = new QFilter("enddata", "=", DateUtils.stringToDate(DateUtils.format(DateUtils.getLastDateOfMonth(endDate))));
		endDataFilter.or(new QFilter("enddata", "=", DateUtils.getLastDateOfMonth(endDate)));
		QFilter filter = new QFilter("org", "=", runorg.get("id"));
		QFilter usetypeFilter = new QFilter("usetype", "=", "0");
		
		filter.and(usetypeFilter);
		filter.and(elementFilter);
		filter.and(startDataFilter);
		filter.and(endDataFilter);
		DynamicObjectCollection doc = QueryServiceHelper.query(TDM_ELEMENT_RESULT_ENTITY,
				"id,element,name,startdata,enddata,value,isemptyfield,isdenominatorzero,elestartdate,eleenddate",
				new QFilter[] { filter },"runtime asc");
		if (CollectionUtils.isEmpty(doc)) {
			return null;
		}
		return  doc.get(0);
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Label infoLabel = this.getControl("eleinfolabel");
		// Only eleinfolabel is registered here; it opens the element detail form in click.
		infoLabel.addClickListener(this);
	}
	
	private DynamicObject getEleInfoByCode(String eleCode) {
		QFilter elementFilter = new QFilter("number", "=", eleCode);
		DynamicObjectCollection doc = QueryServiceHelper.query(TDM_ELEMENT_GROUP_ENTITY,
				"id,number,name,describe,timedeviationcount,timedeviationtype,timedeviationdirection,timedeviation",
				new QFilter[] { elementFilter });
		if (CollectionUtils.isEmpty(doc)) {
			return null;
		}
		return  doc.get(0);
	}

	/**
	 * 计算结果显示页面初始化
	 * 
	 * @param eleGroups 要素结果的要素和
	 */
	private void initResultShowForm(DynamicObject[] eleGroups,Map<String, DynamicObject> ele2EleInfoMap) {
		// Only the first group row is used. The run result is loaded from the "resultid" custom
		// param to supply the formula query with its risk, dates and org. The computed type and
		// the risk code are only logged.
		if (null == eleGroups || eleGroups.length == 0) {
			return;
		}
		String type = eleGroups[0].getBoolean("bottom") ? "1" : "0";
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The cast assumes the caller put a Long under "resultid"; a missing param fails on
		// unboxing.
		long resultId = (Long) customParams.get("resultid");// 运行记录表
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(resultId),
				"tctrc_risk_run_result");
		String riskCode = dynamicObject.getDynamicObject("risk").getString("number");
		Date startdate = dynamicObject.getDate("startdate");
		Date enddate = dynamicObject.getDate("enddate");
		String orgid = dynamicObject.getDynamicObject("runorg").getString("id");
		logger.info("startdate:"+startdate+",enddate:"+enddate+",riskCode:"+riskCode+",type:"+type+",orgid:"+orgid);
		List<Formula> formulasNo = RiskCalSerivce.queryFormulaByeElement(dynamicObject,eleGroups[0],ele2EleInfoMap);
		formulasNo.forEach(formula -> logger.info("startdate:"+formula.getStartDate()+""));
		setFormula(formulasNo, eleGroups[0]);
	}

	/**
	 * 创建公式展示页>
	 * 
	 * @param formulas 公式数据
	 * @return 动态构建流式布局
	 */
	protected FlexPanelAp createElementLabels(String flexkey, List<Formula> formulas, boolean isBottom) {
		// Lays out one label per formula part and records three things in the page cache:
		// lowercase label keys for later deletion, the panel key, and element numbers in stored
		// case. The first clickable part, type "1", gets the highlight and becomes both the
		// display-click key and the default charted element.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey(flexkey);

		List<String> elementKeys = new ArrayList<>();
		List<String> elementTrueKeys = new ArrayList<>();
		// 是否设置了要素的样式
		Boolean isDefaultFirstEle = Boolean.TRUE;
		ElementSqlService.queryAllEnableEleInfoMap();
		if (formulas != null && formulas.size() != 0) {
			for (int i = 0; i < formulas.size(); i++) {

				Formula formula = formulas.get(i);
				boolean clickable = formula.getType().equals("1");
				String labelKey = createElementLableKey(formula, i, isBottom);
				StringBuilder value = new StringBuilder();
				// 获取要素信息
				String elementNumber = formula.getCode();
				QFilter qFilter = new QFilter("number", "=", elementNumber);
				DynamicObject element = QueryServiceHelper.queryOne(TDM_ELEMENT_GROUP_ENTITY,
						"id,number,name,typevalue", new QFilter[] { qFilter });
				boolean isRateTypeElement = false;
				if (element != null) {
					// typevalue marks a rate element, whose value is shown as a percentage.
					isRateTypeElement = element.getBoolean("typevalue");
				}
				// Empty-field or zero-denominator parts show the no-value text instead of a
				// number.
				if ("true".equals(formulas.get(i).getIsEmptyField())
						|| "true".equals(formulas.get(i).getIsDenominatorZero())) {
					value.append(getFormatNoValueString());
				} else {
					BigDecimal decimal = BigDecimalUtil.toBigDecimal(formulas.get(i).getValue());
					// Rate-type elements are shown as percentages, rounded to two decimals, outside
					// bottom items. For example, 0.1234 becomes 12.34% and 0.026667 becomes 2.67%.
					if (isRateTypeElement && !isBottom) {
						value.append(decimal.multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP)).append('%');
					} else {
						value.append(decimal);
					}
				}

				// An empty field overrides any value text built above with the no-value text.
				if ("true".equals(formulas.get(i).getIsEmptyField())) {
					//计算失败
					StringBuilder sb = new StringBuilder();
					sb.append(getCalNoValueMessage());
					value = new StringBuilder(getFormatNoValueString());
				}
				LabelAp label = createLabel(labelKey, StringUtils.trim(formulas.get(i).getName()), value.toString(), clickable);
				flex.getItems().add(label);
				if(isDefaultFirstEle && clickable) {
					isDefaultFirstEle = Boolean.FALSE;
					setClickColStyle(label);
					getPageCache().put(DISPLAY_ITEM_CLICK_KEY_CACHE, label.getKey());
					getPageCache().put(DEFAULT_FIRST_ELE_BY_CHAT, label.getKey());
				}
				elementKeys.add(labelKey.toLowerCase());
				// Added for every part, including operators, so indexes stay aligned with
				// elementKeys.
				elementTrueKeys.add(elementNumber);
			}
		}
		getPageCache().put(ELE_FORMULA_KEYS, elementKeys.stream().collect(Collectors.joining(",")));
		
		// 流式布局标识
		getPageCache().put(ELE_FORMULA_PARENT_KEYS, flexkey.toLowerCase());
		getPageCache().put(ELEMENT_TRUE_KEYS, elementTrueKeys.stream().collect(Collectors.joining(",")));

		return flex;
	}

	/**
	 * 创建并赋值要素txt
	 * 
	 * @param formulas
	 * @param element
	 */
	private void setFormula(List<Formula> formulas, DynamicObject element) {
		// Old labels are cleared before the new panel is added, so repeated clicks do not stack
		// panels in the container. addFormula must run before createElementLabels so that the
		// element itself becomes the first item.
		clearOldControl();
		Container container = getView().getControl(ELE_FORMULA_FLEX);
		ArrayList<Map<String, Object>> items = new ArrayList<>();

		addFormula(formulas, element);
		boolean isBottom = element.getBoolean("bottom");
		// The element number doubles as the panel key and is cached in lowercase by
		// createElementLabels for the next clearOldControl.
		FlexPanelAp flex = createElementLabels(element.getString("number"), formulas, isBottom);
		items.add(flex.createControl());
		container.addControls(items);
	}

	/**
	 * 每次清理老的控件信息。
	 */
	private void clearOldControl() {
		Container container = getView().getControl(ELE_FORMULA_FLEX);
		// Deletes the item labels and the panel whose keys the last createElementLabels cached;
		// with nothing cached yet there is nothing to delete.
		doClearOldControl(container, ELE_FORMULA_KEYS);
		doClearOldControl(container, ELE_FORMULA_PARENT_KEYS);
		
	}

	/**
	 * 增加要素组成信息
	 * 
	 * @param formulas
	 * @param element
	 */
	private void addFormula(List<Formula> formulas, DynamicObject element) {
		// 创建要素自身的信息
		Formula selfFormula = createElementSelfFormula(element);
		// 是否是底稿项目
		if (element.getBoolean("bottom")) {
			if (EmptyCheckUtils.isNotEmpty(selfFormula)) {
				formulas.add(0, selfFormula);
			}
		} // 非底稿项目在要素自身之后加 =
		else {
			Formula equalFormula = new Formula("0","=");
			formulas.add(0, equalFormula);
			if (EmptyCheckUtils.isNotEmpty(selfFormula)) {
				formulas.add(0, selfFormula);
			}
		}

	}

	/**
	 * 创建要素自身信息
	 * 
	 * @param element 要素信息
	 * @return 要素自身信息
	 */
	private Formula createElementSelfFormula(DynamicObject element) {

		// Type "1" makes the self part clickable. Its value comes from the earliest matching run
		// via getEleInfo. When there is no result, the value is the text "null" and the part is
		// flagged as an empty field, so the no-value text is shown.
		Formula elementSelf = new Formula("1", element.getString("name"));
		elementSelf.setCode(element.getString("number"));
		DynamicObject eleInfo = getEleInfo(element.getString("number"));
		if(null == eleInfo) {
			elementSelf.setValue("null");
			elementSelf.setIsEmptyField(TRUE_STRING);
			elementSelf.setIsDenominatorZero("false");
		}else {
			elementSelf.setValue(eleInfo.getString("value"));
			elementSelf.setIsDenominatorZero(eleInfo.getString(IS_DENOMINATOR_ZERO));
			elementSelf.setIsEmptyField(eleInfo.getString(IS_EMPTY_FIELD));
		}
		return elementSelf;
	}

	/**
	 * Makes every label whose key contains "element" clickable. The first such label across all
	 * cards gets the highlight and is cached both as the default element and as the current card
	 * highlight. Returns the updated flag so the next card knows whether the default is already
	 * taken.
	 */
	private boolean bindClick(FlexPanelAp labels, DynamicObject record, List<FilterElement> elements, Boolean isFirstEle) {
		
		List<ControlAp<?>> items = labels.getItems();
		if (CollectionUtils.isEmpty(items)) {
			return isFirstEle;
		}
		for (ControlAp ap : items) {
			LabelAp labelAp = (LabelAp) ap;
			if(labelAp.getKey().indexOf("element")>-1) {
				if(isFirstEle) {
					getPageCache().put(ELE_DEFAULT_FIRST_CODE_KEY, labelAp.getKey());
					setClickColStyle(labelAp);
					// 默认点击色。
					getPageCache().put(ITEM_CLICK_KEY_CACHE, labelAp.getKey().toLowerCase());
					isFirstEle = Boolean.FALSE;
				}
				labelAp.setClickable(Boolean.TRUE);
			}
		}
		// Stays true while no label has taken the default highlight, also for a panel with no items.
		return  isFirstEle;
	}

	private void setClickColStyle(LabelAp labelAp) {
		labelAp.setForeColor("#FFFFFF");
		labelAp.setBackColor("#5582F3");
	}

	@Override
	public void afterBindData(EventObject e) {
		// Set during init by bindClick; when no card held an element label nothing is preloaded.
		String eledefaultfirstcodekey = this.getPageCache().get(ELE_DEFAULT_FIRST_CODE_KEY);
		if (StringUtil.isEmpty(eledefaultfirstcodekey)) {
			return;
		}

		// Same parsing as the "label_element_&" branch of onGetControl, but without changing
		// highlights, which bindClick already applied.
		String[] arr = eledefaultfirstcodekey.split("_");
		if (!EmptyCheckUtils.isEmpty(arr) && arr.length >= 5) {
			String elementIds = arr[4];
			// 获取计算结果
			DynamicObject[] eleGroups = BusinessDataServiceHelper.load(TDM_ELEMENT_GROUP_ENTITY, "id,number,element,name,elementdef,value,startdata,enddata,runtime,bottom,formula",
					new QFilter[] { new QFilter("id", "in",
							Arrays.stream(elementIds.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList())) });

			if (null == eleGroups || eleGroups.length == 0) {
				return;
			}
			Map<String, DynamicObject> ele2EleInfoMap = ElementSqlService.queryAllEnableEleInfoMap();
			initResultShowForm(eleGroups,  ele2EleInfoMap);
			String defaultFirstEleKey = this.getPageCache().get(DEFAULT_FIRST_ELE_BY_CHAT);
			if (StringUtils.isNotEmpty(defaultFirstEleKey)) {
				String eleCode = defaultFirstEleKey.split("_&")[2];
				initChart(eleCode);
			}
			
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		FormShowParameter formShowParameter;
		Control source = (Control) evt.getSource();
		if (source.getKey().startsWith("label_")) {
			String keynew = ((Control) evt.getSource()).getKey();

			// The previous key comes from the page cache, or on the first click from the
			// "elementkey" custom param. Its colours are reset when there is one.
			String keyold = this.getPageCache().get("elementkey");
			if (null == keyold) {
				formShowParameter = this.getView().getFormShowParameter();
				keyold = formShowParameter.getCustomParam("elementkey");
			}
			if (null != keyold) {
				// 更新原来点击颜色
				Map<String, Object> stylemap1 = new HashMap(8);
				stylemap1.put("bc", "#fff");
				stylemap1.put("fc", "#5E80EB");
				getView().updateControlMetadata(keyold.toLowerCase(), stylemap1);
			}

			this.getPageCache().put("elementkey", keynew);
			Map<String, Object> stylemap = new HashMap(8);
			stylemap.put("bc", "#5582F3");
			stylemap.put("fc", "#FFFFFF");

			if (keynew != null) {
				getView().updateControlMetadata(keynew.toLowerCase(), stylemap);
			}
		} else if (source.getKey().equals("eleinfolabel")) {

			FormShowParameter param = new FormShowParameter();
			// Without a highlighted formula item there is no element to show, so nothing opens.
			String elementKey = this.getPageCache().get(DISPLAY_ITEM_CLICK_KEY_CACHE);
			if(EmptyCheckUtils.isEmpty(elementKey)) {
				return;
			}
			String[] elementKeyArr = elementKey.split("_&");
			String trueEleCode = getTrueEleCode(elementKeyArr[2]);
			DynamicObject eleResult = getEleInfo(trueEleCode);
			if (null == eleResult) {
				return;
			}

			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			Object resultId = map.get("resultid");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId,
					"tctrc_risk_run_result");
			Map<String, Object> customParams = new HashMap(4);
			
			customParams.put("number", eleResult.getString("element"));
			String orgid = ((DynamicObject) this.getModel().getValue("runorg")).getString("id");
			customParams.put("orgid", orgid);
			// Default period bounds run from the first day of the run's start month to the last
			// day of its end month; for example, a start of the 15th and an end in March give the
			// 1st through 31 March.
			customParams.put("sssjq", DateUtils.getFirstDateOfMonth(dynamicObject.getDate("startdate")));
			customParams.put("sssjz", DateUtils.getLastDateOfMonth(dynamicObject.getDate("enddate")));

			customParams.put("runtime", dynamicObject.getDate("runtime"));
			customParams.put("eleval", eleResult.get("value"));
			// The bottom flag selects which detail form opens; an unknown number opens nothing.
			DynamicObject[] eles = BusinessDataServiceHelper.load(TDM_ELEMENT_GROUP_ENTITY, "bottom",new QFilter[] {new QFilter("number", "=", trueEleCode)});
			if(EmptyCheckUtils.isEmpty(eles)) {
				return;
			}
			boolean bottom = eles[0].getBoolean("bottom");
			param.setFormId(bottom ? "tdm_ele_bottom_info" : "tdm_element_info");
			param.setStatus(OperationStatus.VIEW);
			// Bottom items use the element's own data dates widened to month bounds; either one
			// that is missing keeps the run's bound set above.
			if (bottom) {
				
				Date elestartdate = eleResult.getDate("elestartdate");
				if (EmptyCheckUtils.isNotEmpty(elestartdate)) {
					elestartdate = DateUtils.getFirstDateOfMonth(elestartdate);
				}
				Date eleenddate = eleResult.getDate("eleenddate");

				if (EmptyCheckUtils.isNotEmpty(eleenddate)) {
					eleenddate = DateUtils.getLastDateOfMonth(eleenddate);
				}
				if (EmptyCheckUtils.isNotEmpty(elestartdate)) {
					customParams.put("sssjq", elestartdate);
				}
				if (EmptyCheckUtils.isNotEmpty(eleenddate)) {
					customParams.put("sssjz", eleenddate);
				}
			}
			customParams.put("caltype", this.getModel().getValue("caltype"));
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(param);
		}

	}

}
