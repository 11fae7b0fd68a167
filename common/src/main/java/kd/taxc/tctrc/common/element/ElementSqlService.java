/*
 * Computes tax element values for an organization and period and saves them as tdm_element_result
 * records. Leaf ("bottom") elements are fetched by resolving the element's data-fetch rules to a
 * custom data source and handing the query to a table-specific implementation from
 * ElementSqlServiceFactory. Composite elements evaluate a space-separated formula whose tokens are
 * child element codes, recursing through calElement. A caller-owned map keyed by getKey caches
 * each result for the length of a batch. That cache also decides whether a result object is built,
 * so the cache is written only after the object. Static helpers read stored results back for later
 * formula evaluation.
 */
package kd.taxc.tctrc.common.element;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.FunctionMutex;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.cal.CalculateService;
import kd.taxc.tctrc.common.element.factory.ElementSqlServiceFactory;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EleTreeUtil;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instance methods depend on getUserType, which subclasses can override to keep their results,
 * cache keys and lookups in a separate usetype partition.
 */
public class ElementSqlService {
	
	private static Log logger = LogFactory.getLog(ElementSqlService.class);

	/**
	 * Keys of the per-element result map that calElement returns and caches; every value is a
	 * string, and the literal "null" stands for no value.
	 */
	protected static final String VALUE = "value";
	protected static final String FALSE_STRING = "false";
	protected static final String TRUE_STRING = "true";
	protected static final String IS_EMPTY_FIELD = "isEmptyField";
	
	//分母是否为零标志
	protected static final String IS_DENOMINATOR_ZERO = "isDenominatorZero";

	/**
	 * Shorthand for querySqlByRiskSampling with dataType SUM. The range runs from the first day of
	 * startDateStr's month to the last day of endDateStr's month, and deviatedOriginalStartDate is
	 * not used.
	 */
	public static DynamicObjectCollection querySql(String json_tag, String orgid, String deviatedOriginalStartDate,
			String startDateStr, String endDateStr) {
		return querySqlByRiskSampling(json_tag, orgid, deviatedOriginalStartDate, startDateStr, endDateStr, "SUM");
	}

	public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        return queryAllEnableEleInfoMap(null);
    }

	/**
	 * Loads every element group whose enable flag equals BooleanEnum.YES and indexes the rows by
	 * number. A null or empty draftpurpose applies no extra filter. When two rows share a number,
	 * the one read later wins.
	 */
	public static Map<String, DynamicObject> queryAllEnableEleInfoMap(String draftpurpose) {
	    QFilter qFilter = new QFilter("enable", QCP.equals, BooleanEnum.YES.getCode());
	    if (EmptyCheckUtils.isNotEmpty(draftpurpose)) qFilter.and(new QFilter("draftpurpose", QCP.equals, draftpurpose));
	    DynamicObjectCollection elementColls = QueryServiceHelper
	            .query("tdm_element_group",
	            "id,number,name,json_tag,formula,json,bottom,timedeviationcount,timedeviationtype,timedeviationdirection"
	            + ",autorefresh,isvariable,describe,datatype,typevalue,risktimedeviationtype,taxtype,draftpurpose,taxareagroup", new QFilter[] { qFilter });

	    Map<String, DynamicObject> eleCode2InfoMap = new HashMap<String, DynamicObject>(elementColls.size());

	    for (DynamicObject ele : elementColls) {
	        eleCode2InfoMap.put(ele.getString("number"), ele);
	    }
	    return eleCode2InfoMap;
	}

	/**
	 * Single-rule variant: it resolves one rule through ElementUtil.findRule and returns the raw
	 * rows of the table-specific query. START keeps only the start month, CUMULATIVE starts at the
	 * month of deviatedOriginalStartDate, and any other non-SUM type keeps only the end month. For
	 * example, a March-to-May request becomes March for START and May for an end type.
	 */
	public static DynamicObjectCollection querySqlByRiskSampling(String json_tag, String orgid,
			String deviatedOriginalStartDate, String startDateStr, String endDateStr, String dataType) {
		logger.info("ElementSqlService.querySql()。开始查询取数表配置。");

		Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
		Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));
		if(!"SUM".equals(dataType)) {
		    if("START".equals(dataType)) {
		        endDate = DateUtils.getLastDateOfMonth(startDate);
		    } else if ("CUMULATIVE".equals(dataType)) {
		        startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
		    } else {
            
		        startDate = DateUtils.getFirstDateOfMonth(endDate);
		    }
		}
		Map<String, String> ruleMap = ElementUtil.findRule(json_tag, orgid);
		// A missing rule, or a rule without tableid, leaves nothing to query, so an empty
		// collection is returned instead of failing.
		if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableid"))) {
			logger.error("datasource is null");
			return new DynamicObjectCollection();
		}
		String tableId = ruleMap.get("tableid");
		QFilter tableIdFilter = new QFilter("id", "=", Long.parseLong(tableId));

		QFilter[] filters = new QFilter[] { tableIdFilter };
		logger.info("ElementSqlService0.tableid={}", tableIdFilter);
		// The data source query returns one flattened row per entryentity entry. Each row carries
		// the header columns (name, type, zbsubname, ischild) next to that entry's own columns.
		DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
				"name,type,subname as zbsubname,ischild,entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
				filters);
		List<DynamicObject> fields = new ArrayList<DynamicObject>();
		DynamicObject orgstate = null;
		DynamicObject datastate = null;
		DynamicObject yearstate = null;
		DynamicObject monthstate = null;
		for (DynamicObject d : collection) {
			// fieldid holds a comma-separated list of entry ids. Each entry whose id appears in it
			// becomes a selected field, in the order the entries are returned.
			String[] fieldIdArr = ruleMap.get("fieldid").split(",");

			for (String field : fieldIdArr) {
				if (d.getString("entryentity.id").equals(field)) {
					fields.add(d);
				}
			}
			// The role flags pick the entries holding the organization, data, year and month
			// columns; if several entries carry the same flag, the last one read wins.
			if (TRUE_STRING.equals(d.getString("entryentity.orgstate"))) {
				orgstate = d;
			}
			if (TRUE_STRING.equals(d.getString("entryentity.datastate"))) {
				datastate = d;
			}
			if (TRUE_STRING.equals(d.getString("entryentity.yearstate"))) {
				yearstate = d;
			}
			if (TRUE_STRING.equals(d.getString("entryentity.monthstate"))) {
				monthstate = d;
			}

		}
		if (fields.size() > 0) {
			// Header values are read from the first matched entry; they repeat on every row
			// because all rows belong to one data source.
			boolean ischild = fields.get(0).getBoolean("ischild");
			String name = fields.get(0).getString("name");
			String subname = fields.get(0).getString("zbsubname");
			String tabletype = fields.get(0).getString("type");
			logger.info("ElementSqlService0.ischild={};name={};subname={};tabletype={}", ischild, name, subname,
					tabletype);
			// The query always filters by orgid, so an organization column is required. Its
			// absence is reported as a configuration error naming the table and sub-table.
			if (EmptyCheckUtils.isEmpty(orgstate)) {
				logger.error("orgid = " + orgid);
				throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementSqlService_0", "taxc-tctrc-common", new Object[0]), name, subname));
			}
			kd.taxc.tctrc.common.element.factory.ElementSqlService sqlService = ElementSqlServiceFactory.factory(ischild, name);
			List<String> selectFieldList = sqlService.findSelectFieldList(ischild, fields, name, subname, ruleMap);
			// Duplicates are removed in first-seen order before the list is joined into the select
			// clause.
			selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
			String selectFields = String.join(",", selectFieldList);
			return sqlService.queryElement(orgid, startDate, endDate, ruleMap, orgstate, datastate, name, subname,
					selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr,dataType);
		}
		// Reached when none of the configured field ids matched an entry of the data source.
		return new DynamicObjectCollection();

	}

	/**
	 * Delegates with no tax type and no draft purpose.
	 */
	public static Map<String, Object> querySql(String json_tag, String orgid, String deviatedOriginalStartDate,
											   String startDateStr, String endDateStr, String dataType) {
	    return querySql(json_tag, orgid, deviatedOriginalStartDate, startDateStr, endDateStr, dataType, null, null);
	}

	/**
	 * 按数据类型SUM(总和),START(期初),CUMULATIVE(同月累计)确定查询时间范围，再按取数规则查询元素值。
	 * 
	 * @param dataType
	 *            SUM 总和 START 期初 CUMULATIVE 累计 其他 期末
	 * @return 元素时间范围(eledatekey)及查询结果(elevalkey)
	 */
	public static Map<String, Object> querySql(String json_tag, String orgid, String deviatedOriginalStartDate,
			String startDateStr, String endDateStr, String dataType, Long taxType, String draftPurpose) {
	    // Collects one number per aggregated rule, or one per returned row. The generic row branch
	    // may add nulls here.
	    List<BigDecimal> vals = new ArrayList<BigDecimal>(256); //查询结果
	    Map<String,Object> resMap = new HashMap<String,Object>(16);//最终结果集
	    Map<String,Date> eleDateMap = new HashMap<String,Date>(16);
		logger.info("ElementSqlService.querySql()。开始查询取数表配置。");

		Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDateStr));
		// 查询条件的结束时间同元素配置的期末一致
		Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(endDateStr));

		// dataSourceDate is set only for START and for end-of-period types, to the first day of
		// the single month queried. SUM and CUMULATIVE pass null to findNewRule.
		Date dataSourceDate = null;
		// 按数据类型SUM(总和),START(期初),CUMULATIVE(同月累计)
		if (!"SUM".equals(dataType)) {
			if ("START".equals(dataType)) {
				endDate = DateUtils.getLastDateOfMonth(startDate);
				dataSourceDate = endDate;
				dataSourceDate = DateUtils.getFirstDateOfMonth(dataSourceDate);
			} else if ("CUMULATIVE".equals(dataType)) {
				// 如果是同月累计，取原始的期初作为开始时间
				startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedOriginalStartDate));
			} else {
				startDate = DateUtils.getFirstDateOfMonth(endDate);
				dataSourceDate = endDate;
				dataSourceDate = DateUtils.getFirstDateOfMonth(dataSourceDate);
			}
		}
		// findNewRule may return several rules for the range, each naming its own table, and all
		// their values go into the same list.
		List<Map<String, String>> ruleMapList = ElementUtil.findNewRule(json_tag, orgid, startDate, endDate,
				dataSourceDate);
		
			// The range is recorded before the rule check. Even with no rule, callers therefore
			// get eledatekey but no elevalkey.
			eleDateMap.put("elestartdate", startDate);
			eleDateMap.put("eleenddate", endDate);
			resMap.put("eledatekey", eleDateMap);
		
		
		if (EmptyCheckUtils.isEmpty(ruleMapList)) {
			// 未配置取数规则，直接返回
			logger.error("ruleMapList is null");
			return resMap;
		} else {
			for (Map<String, String> ruleMap : ruleMapList) {
				if (null == ruleMap || EmptyCheckUtils.isEmpty(ruleMap.get("tableidd"))) {
					// 取数规则无取数表时跳过，不中断
					continue;
				}
				// A rule whose isNeedChangeQueryDate equals BooleanEnum.YES replaces the range
				// with its own querystartdate and queryenddate, widened to whole months. Otherwise
				// the element's range is used.
				Date queryStartDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate"))
						? DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(ruleMap.get("querystartdate"))) : startDate;
				Date queryEndDate = BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isNeedChangeQueryDate"))
						? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(ruleMap.get("queryenddate"))) : endDate;
				String tableId = ruleMap.get("tableidd");
				QFilter tableIdFilter = new QFilter("id", QCP.equals, Long.parseLong(tableId));
				logger.info("ElementSqlService.id={}", Long.parseLong(tableId));
				QFilter[] filters = new QFilter[] { tableIdFilter };
				DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
						"name,type,subname as zbsubname,ischild,"
						+ "entryentity.id,entryentity.fieldsubname,"
						+ "entryentity.fieldname,entryentity.orgstate,"
						+ "entryentity.datastate,entryentity.yearstate,"
						+ "entryentity.monthstate", filters);
				// The header columns of the first flattened row identify the table before any
				// field matching.
				String tableName = collection.get(0).getString("name");
				String tabletypeGroup = collection.get(0).getString("type");
				// 这两类申报表不使用取数表字段，单独处理
				if ("tpo_declare_main_tsd".equals(tableName) || "tpo_declare_main_tsc".equals(tableName)) {
					// These two tables are always resolved as child tables and get null for
					// selectFields. The tax type, draft purpose and the rule itself are passed on
					// instead.
					kd.taxc.tctrc.common.element.factory.ElementSqlService sqlService = ElementSqlServiceFactory.factory(true, tableName);
					BigDecimal bigDecimal = sqlService.queryElementByMultiData(orgid,queryStartDate,queryEndDate,
							tabletypeGroup,tableName,null,taxType, draftPurpose, ruleMap);
					if (bigDecimal != null) vals.add(bigDecimal);

					continue;

				} else {
					List<DynamicObject> fields = new ArrayList<DynamicObject>();
					DynamicObject orgstate = null;
					DynamicObject datastate = null;
					DynamicObject yearstate = null;
					DynamicObject monthstate = null;
					for (DynamicObject d : collection) {
						// Uses the same entry matching as querySqlByRiskSampling, but this rule's
						// keys are tableidd and fieldidd.
						String[] fieldIdArr = ruleMap.get("fieldidd").split(",");

						for (String field : fieldIdArr) {
							if (d.getString("entryentity.id").equals(field)) {
								fields.add(d);
							}
						}
						if (TRUE_STRING.equals(d.getString("entryentity.orgstate"))) {
							orgstate = d;
						}
						if (TRUE_STRING.equals(d.getString("entryentity.datastate"))) {
							datastate = d;
						}
						if (TRUE_STRING.equals(d.getString("entryentity.yearstate"))) {
							yearstate = d;
						}
						if (TRUE_STRING.equals(d.getString("entryentity.monthstate"))) {
							monthstate = d;
						}

					}

					if (fields.size() > 0) {
						boolean ischild = fields.get(0).getBoolean("ischild");
						String name = fields.get(0).getString("name");
						String subname = fields.get(0).getString("zbsubname");
						String tabletype = fields.get(0).getString("type");
						logger.info("ElementSqlService.ischild={};name={};subname={};tabletype={}", ischild, name, subname,
								tabletype);
						if (EmptyCheckUtils.isEmpty(orgstate)) {
							logger.error("orgid = " + orgid);
							throw new KDBizException(String.format(ResManager.loadKDString("政策运维 取数表配置出错。错误原因： 实体名称为“%1$s”，字表名称为 “%2$s ”，组织字段为空。", "ElementSqlService_0", "taxc-tctrc-common", new Object[0]), name, subname));
						}
						kd.taxc.tctrc.common.element.factory.ElementSqlService sqlService = ElementSqlServiceFactory.factory(ischild, name);
						List<String> selectFieldList = sqlService.findSelectFieldList(ischild, fields, name, subname, ruleMap);
						selectFieldList = selectFieldList.stream().distinct().collect(Collectors.toList());
						String selectFields = String.join(",", selectFieldList);
						BigDecimal bigDecimal = null;
						// gl_balance and itp_proviston_taxes each return one aggregated number.
						// Every other table returns rows whose first column is the value.
						if("gl_balance".equals(name)){
							bigDecimal = sqlService.queryElementByBalance(orgid, queryStartDate, queryEndDate, ruleMap, orgstate, datastate, name, subname, selectFields, tabletype, yearstate, monthstate, startDateStr, endDateStr,dataType);
							if (null != bigDecimal) {
								vals.add(bigDecimal);
							}
						}else if( "itp_proviston_taxes".equals(name) ) {
						     bigDecimal = sqlService.queryElementByMultiData(orgid,queryStartDate,queryEndDate,
										tabletype,name,selectFields,taxType, draftPurpose, ruleMap);
							if (null != bigDecimal) {
								vals.add(bigDecimal);
							}
						} else {
							DynamicObjectCollection rows = sqlService.queryElement(orgid, queryStartDate, queryEndDate, ruleMap, orgstate, datastate, name, subname, selectFields, tabletype,
									yearstate, monthstate, startDateStr, endDateStr,dataType);
							for (DynamicObject row : rows) {
								// Only column 0 is read, so the implementation's select list must
								// put the value first.
								vals.add(row.getBigDecimal(0));
							}
						}
					}
				}
			}
		
		}
		// elevalkey is present whenever at least one rule existed, even if every rule was skipped
		// and the list is empty.
		resMap.put("elevalkey", vals);
		return resMap;

	}

	/**
	 * Reads filter field names out of a json_tag. The outer JSON object holds a filterJson string
	 * that is itself JSON, and its FilterRow array lists rows with a FieldName. Rows with a null
	 * or empty FieldName are skipped, and a missing FilterRow yields an empty list.
	 */
	public static List<String> getFilterFieldNameList(String jsonTag) {
		Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(jsonTag, Map.class);
		List<String> filterFieldList = new ArrayList<>();
		String filterJson = map.get("filterJson");
		Map filterJsonMap = SerializationUtils.fromJsonString(filterJson, Map.class);
		List<Map> filterRows = (List<Map>) filterJsonMap.get("FilterRow");
		if (filterRows != null) {
			for (Map filterRowMap : filterRows) {
				String fieldName = (String) filterRowMap.get("FieldName");
				if (StringUtils.isNotEmpty(fieldName)) {
					filterFieldList.add(fieldName);
				}
			}
		}
		return filterFieldList;
	}

	/**
	 * Recomputes, for one org and period, each top-level element that EleTreeUtil finds above the
	 * given codes in a freshly built element tree. The passed cache is filled through calElement
	 * and returned, and new result objects are appended to elementResultList. With no top codes,
	 * the cache comes back untouched.
	 */
	public Map<String, Map<String, String>> autoUpdateEle(Map<String, DynamicObject> eleCode2InfoMap,
			Map<String, Map<String, String>> eleKey2EleResultMap, List<DynamicObject> elementResultList, String orgid,
			List<String> codes, String originalStartDate, String startDateStr, String endDateStr) {

		List<String> topCodes = EleTreeUtil.findNestTopEleCodesByBottoms(EleTreeUtil.createEleTree(), codes);

		if (EmptyCheckUtils.isEmpty(topCodes)) {
			return eleKey2EleResultMap;
		} else {
			logger.info("topelecodes:" + topCodes.stream().collect(Collectors.joining("-")));
		}
		for (String code : topCodes) {
			calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList, orgid, code, originalStartDate,
					startDateStr, endDateStr, null);
		}

		return eleKey2EleResultMap;
	}

	/**
	 * Computes one element for one org and period, memoised under getKey. originalStartDate and
	 * topdatatype are only passed down to children; leaf queries use dates derived here. An
	 * unknown code yields an empty map that is neither cached nor saved.
	 */
	public Map<String, String> calElement(Map<String, DynamicObject> eleCode2InfoMap,
			Map<String, Map<String, String>> eleKey2EleResultMap, List<DynamicObject> elementResultList, String orgid,
			String code, String originalStartDate, String startDateStr, String endDateStr, String topdatatype) {

		String key = getKey(orgid, code, startDateStr, endDateStr);
		logger.info("开始重新计算元素 key = " + key);
		// A cache hit returns at once, so a child shared by several formulas is queried once per
		// batch.
		if (null != eleKey2EleResultMap && null != eleKey2EleResultMap.get(key)) {
			logger.info("query for local cache : key = " + key);
			return eleKey2EleResultMap.get(key);
		}

		DynamicObject element = eleCode2InfoMap.get(code);

		Map<String, String> elementResultMap = new HashMap<>();
		if (element != null) {
			// 当前数据源的时间偏离类型
			String deviationType = element.getString("timedeviationtype");
			// 偏离数量
			int timeDeviationCount = EmptyCheckUtils.isEmpty(element.getString("timedeviationcount")) ? 0
					: Integer.parseInt(element.getString("timedeviationcount").trim());

			// 根据时间类型进行锁定查询时间段中使用的起始时间，再进行偏离
			String periodStartStr = startDateStr, periodEndStr = endDateStr;
			// Season, half-year and year types first widen the period to the enclosing season,
			// half-year or year; other types keep the given dates.
			if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
				periodStartStr = DateUtils.format(DateUtils.getFirstDateOfSeason(DateUtils.stringToDate(periodStartStr)));
				periodEndStr = DateUtils.format(DateUtils.getLastDateOfSeason(DateUtils.stringToDate(periodEndStr)));
			} else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
				periodStartStr = DateUtils
						.format(DateUtils.getFirstDateOfHalfYear(DateUtils.stringToDate(periodStartStr)));
				periodEndStr = DateUtils.format(DateUtils.getLastDateOfHalfYear(DateUtils.stringToDate(periodEndStr)));
			} else if (deviationType.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
				periodStartStr = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(periodStartStr)));
				periodEndStr = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(periodEndStr)));
			}

			// Both ends are then moved by timeDeviationCount months in the DIRECTION_BEFORE
			// direction and snapped to whole months. A blank count gives 0.
			String deviatedStartDate = TimeDeviatedEnum.getDeviatedDateByMonth(periodStartStr, timeDeviationCount, TimeDeviatedEnum.DIRECTION_BEFORE);
			deviatedStartDate = DateUtils.format(
					DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(deviatedStartDate)));
			String deviatedEndDate = TimeDeviatedEnum.getDeviatedDateByMonth(periodEndStr, timeDeviationCount, TimeDeviatedEnum.DIRECTION_BEFORE);
			deviatedEndDate = DateUtils.format(
					DateUtils.getLastDateOfMonth(DateUtils.stringToDate(deviatedEndDate)));
			// 根据偏离后的结束时间得出该偏离年的年初时间
			String deviatedOriginalStartDate = DateUtils
					.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(deviatedEndDate)));
			
			String bottom = element.getString("bottom");

			String elementName = element.getString("name");
			Long eleId = element.getLong("id");
			Date runtime = new Date();
			String jsonTag = element.getString("json_tag");
			// 税种
			Long taxType = element.getLong("taxtype");
			String draftPurpose = element.getString("draftpurpose");

			// bottom is compared with the string "true"; any other value, including null, takes
			// the formula branch.
			if ("true".equals(bottom)) {
				String dataType = element.getString("datatype");

				boolean isEmptyField = true;
				// The leaf query uses the deviated range, while the saved result keeps the
				// caller's undeviated start and end strings.
				Map<String,Object> resMap = querySql(jsonTag, orgid, deviatedOriginalStartDate, deviatedStartDate,
						deviatedEndDate, dataType, taxType, draftPurpose);
				
				BigDecimal elementResultValue = null;
				Map<String,Date>eleDateMap ;
				if(EmptyCheckUtils.isNotEmpty(resMap.get("eledatekey"))) {
				     eleDateMap =  (Map<String, Date>) resMap.get("eledatekey");
				}
				else {
					eleDateMap = new HashMap<String,Date>();
				}
				if(EmptyCheckUtils.isEmpty(resMap) || EmptyCheckUtils.isEmpty(resMap.get("elevalkey"))) {
					logger.info("=========== 未查询到数据======");
				}else {
					List<BigDecimal> vals = (List<BigDecimal>) resMap.get("elevalkey");
					// Values from all rules are summed starting from null, and isEmptyField turns
					// false as soon as one value is non-null. For example, values 1.5 and 2 sum to
					// 3.5, stored as "3.5000" after scaling to four places.
					for (BigDecimal bigDecimal : vals) {
						elementResultValue = BigDecimalUtil.addObject(elementResultValue,bigDecimal);
						if (null != bigDecimal) {
							isEmptyField = false;
						}
					}
				}

				// 结果保留4位小数
				String value = EmptyCheckUtils.isEmpty(elementResultValue) ? "null"
						: BigDecimalUtil.setScale(elementResultValue, 4).toPlainString();
				elementResultMap.put(VALUE, value);
				elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));

				// The result object must be created before the cache is written, because
				// addNoRepeatElementResultList skips creation once the key is cached.
				addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName,
						eleId, runtime, value, isEmptyField, false, eleKey2EleResultMap, eleDateMap);
				// 把结果放入缓存
				String cacheKey = getKey(orgid, code, startDateStr, endDateStr);
				if (null != cacheKey && cacheKey.trim().length() > 0) {
					eleKey2EleResultMap.put(cacheKey, elementResultMap);
				}

				return elementResultMap;
			}else {
				
				// Composite results record the widened but undeviated period, since each child
				// applies its own deviation.
				Map<String,Date>eleDateMap = new HashMap<String,Date>(8);
				eleDateMap.put("elestartdate", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(periodStartStr)));
				eleDateMap.put("eleenddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(periodEndStr)));
				String formulaText = (String) SerializationUtils.fromJsonString(jsonTag, Map.class).get("formula");

				String expression = formulaText;
				// Tokens are separated by single spaces; the empty tokens that repeated spaces
				// produce are skipped.
				String[] tokens = formulaText.split(" ");
				// 标志所有元素是否为空
				boolean isEmptyField = true;
				for (String content : tokens) {
					if (StringUtils.isEmpty(content)) {
						continue;
					}
					// This is a substring test against the operator string, so tokens such as +,
					// (, <= or abs( stay as they are. Any other token is treated as a constant or
					// an element code.
					if (!("+-*/()<><=>=abs(".contains(content))) {
						// 如果是常数，直接跳过
						if (ElementUtil.isConstantNumber(content, eleCode2InfoMap)) {
							isEmptyField = false;
							continue;
						}

						// Children receive this element's undeviated dates, not the deviated ones.
						Map<String, String> childResult = calElement(eleCode2InfoMap, eleKey2EleResultMap, elementResultList,
								orgid, content, originalStartDate, startDateStr, endDateStr, topdatatype);
						String value = childResult.get(VALUE);
						// 需要所有元素都（递归到底）为null才代表一个组合元素结果为null
						if (!TRUE_STRING.equals(childResult.get(IS_EMPTY_FIELD))) {
							isEmptyField = false;
						}

						if (value != null) {
							// An empty child counts as 0, and replace swaps every occurrence of
							// the code text. For example, "E1 + E2" with E1 "null" and E2 "5"
							// becomes "0 + 5".
							value = "null".equalsIgnoreCase(value) ? "0" : value;
							expression = expression.replace(content, value);
						}
					}
				}
				// When the formula is all empty or has a zero denominator, the string null is
				// stored and the calculator is never called.
				boolean isDenominatorZero = RiskCalSerivce.isDenominatorZero(expression);
				String value = isEmptyField || isDenominatorZero ? "null"
						: BigDecimalUtil.setScale(CalculateService.calculate(expression), 4).toPlainString();
				elementResultMap.put(VALUE, value);
				elementResultMap.put(IS_EMPTY_FIELD, String.valueOf(isEmptyField));
				elementResultMap.put(IS_DENOMINATOR_ZERO, String.valueOf(isDenominatorZero));

				addNoRepeatElementResultList(elementResultList, orgid, code, startDateStr, endDateStr, elementName,
						eleId, runtime, value, isEmptyField, isDenominatorZero, eleKey2EleResultMap, eleDateMap);
				// 把结果放入缓存
				eleKey2EleResultMap.put(key, elementResultMap);
				return elementResultMap;
			}

		}
		return elementResultMap;

	}

	/**
	 * Separates these results from others in tdm_element_result. The value goes into the cache
	 * key, the saved usetype and the lookup filter.
	 */
	protected String getUserType() {
		return "1";
	}

	public String getKey(String orgid, String code, String startDateStr, String endDateStr) {

		// For example, orgid 100, code E1, start S and end T give 100_E1_S_T_1.
		return orgid + '_' + code + '_' + startDateStr + '_' + endDateStr + '_' + getUserType();
	}

	/**
	 * 结果未在缓存中时，创建元素结果并加入结果列表
	 */
	public void addNoRepeatElementResultList(List<DynamicObject> elementResultList, String orgid, String code,
			String startDateStr, String endDateStr, String elementName, Long eleId, Date runtime, String value,
			boolean isEmptyField, boolean isDenominatorZero, Map<String, Map<String, String>> eleKey2EleResultMap,Map<String,Date> eleDateMap) {
		// A cached key means this org, code and period were already handled in the batch, so no
		// second result object is made.
		if (EmptyCheckUtils.isNotEmpty(eleKey2EleResultMap.get(getKey(orgid, code, startDateStr, endDateStr)))) {
			// 先找缓存
			logger.info("find in cache by key =" + getKey(orgid, code, startDateStr, endDateStr));
		} else {

			// 再找数据库
			DynamicObject elementResult = createElementResult(orgid, code, elementName, startDateStr, endDateStr, value,
					runtime, eleId, isEmptyField, isDenominatorZero, eleDateMap);
			elementResultList.add(elementResult);
		}

	}

	/**
	 * Removes duplicates by org, element, startdata and enddata, keeping first occurrences in
	 * input order. The first element seeds the list and then matches itself in the loop, so it is
	 * not added twice. Null entries never match and are kept.
	 */
	public List<DynamicObject> getNoRepeatElementList(List<DynamicObject> elementResultList) {

		if (CollectionUtils.isEmpty(elementResultList)) {

			return Collections.emptyList();
		}
		List<DynamicObject> noRepeatList = new ArrayList<DynamicObject>();
		noRepeatList.add(elementResultList.get(0));
		boolean isRepeatElementResult;
		for (DynamicObject dyn : elementResultList) {
			isRepeatElementResult = false;
			for (DynamicObject dynamicObject : noRepeatList) {
				if (dynamicObject == null || dyn == null) {

					continue;
				}
				// Dates are compared with compareTo, so equal instants match even when they are
				// different objects.
				isRepeatElementResult = dyn.getString("org").equals(dynamicObject.getString("org"))
						&& dyn.getString("element").equals(dynamicObject.getString("element"))
						&& dyn.getDate("startdata").compareTo(dynamicObject.getDate("startdata")) == 0
						&& dyn.getDate("enddata").compareTo(dynamicObject.getDate("enddata")) == 0;
				if (isRepeatElementResult) {
					break;
				}
			}
			if (!isRepeatElementResult) {

				noRepeatList.add(dyn);
			}
		}

		return noRepeatList;
	}

	/**
	 * Computes each code for each org and period, with one cache shared across the whole batch.
	 * orgsAndPeriods maps an org id to periods written as "start,end". CalUtils.getCalDate splits
	 * each period into ranges for the element's deviation type, and calElement runs once per
	 * range. Only result objects created in this batch are returned, not cache hits.
	 */
	public List<DynamicObject> batchCalElements(Map<String, DynamicObject> eleCode2InfoMap,
			Map<String, List<String>> orgsAndPeriods, List<String> codes) {

		Map<String, Map<String, String>> eleKey2EleResultMap = new HashMap<>(16);

		List<DynamicObject> eleResults = new ArrayList<DynamicObject>();

		if (EmptyCheckUtils.isNotEmpty(codes)) {
			logger.info("开始自动计算元素codes=" + codes.stream().collect(Collectors.joining(",")));
		}
		for (String code : codes) {

			for (Map.Entry<String, List<String>> entry : orgsAndPeriods.entrySet()) {

				String org = entry.getKey();

				List<String> periods = entry.getValue();

				DynamicObject element = eleCode2InfoMap.get(code);

				// 同月累计 开始时间另算
				String originalStartDate = EmptyCheckUtils.isEmpty(periods) ? null : periods.get(0).split(",")[0];

				String deviationType = element.getString("timedeviationtype");
				for (String period : periods) {

					String start = period.split(",")[0];

					String end = period.split(",")[1];
					List<Map<String, Date>> calDateList = CalUtils.getCalDate(deviationType,
							DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(start)),
							DateUtils.getLastDateOfMonth(DateUtils.stringToDate(end)));
					for (Map<String, Date> dateMap : calDateList) {
						// A fresh list per range collects only what this call creates.
						List<DynamicObject> dynamicObjects = new ArrayList<>();
						logger.info("开始自动计算元素 code = " + code + " org = " + org + " startdate=" + start + " end = " + end);

						this.calElement(eleCode2InfoMap, eleKey2EleResultMap, dynamicObjects, org, code,
								originalStartDate, DateUtils.format(dateMap.get("startdate")),
								DateUtils.format(dateMap.get("enddate")), null);

						eleResults.addAll(dynamicObjects);

					}

				}
			}
		}
		return eleResults;

	}

	/**
	 * 创建或更新元素计算结果
	 */
	private DynamicObject createElementResult(String orgid, String elementCode, String elementName, String startDateStr,
			String endDateStr, String value, Date runtime, Long eleId, boolean isEmptyField, boolean isDenominatorZero,
			Map<String,Date>eleDateMap) {
		// Looks up an existing result with the same org, code, period and usetype. If one exists
		// it is loaded and overwritten; otherwise a new tdm_element_result object is filled.
		logger.info("ElementSqlService.createElementResult()。创建元素计算结果。");
		logger.info("elementCode:" + elementCode + ",elementName:" + elementName + ",startData:" + startDateStr + ",endData:"
				+ endDateStr  + ",runtime:" + runtime + ",orgid:" + orgid );
		logger.info(" 元素结果值为：" + value);
		Map<String, String> period = new HashMap<String, String>();
		period.put("startDate", startDateStr);
		period.put("endDate", endDateStr);

		List<Element> list = this.queryElementValue(orgid, elementCode, Collections.singletonList(period));
		if (null != list && logger.isDebugEnabled()) {
			logger.debug("size:" + list.size());
		}

		DynamicObject dynamicObject;
		Boolean isExist = Boolean.TRUE;
		if (null != list && list.size() > 0) {
			// 更新
			dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(list.get(0).getId()),
					"tdm_element_result");

		} else {
			isExist = Boolean.FALSE;
			// 新增
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_element_result");

		}
		dynamicObject.set("org", orgid);
		dynamicObject.set("element", elementCode);
		dynamicObject.set("name", elementName);
		dynamicObject.set("startdata", DateUtils.stringToDate(startDateStr));
		dynamicObject.set("enddata", DateUtils.stringToDate(endDateStr));
		dynamicObject.set("value", value);
		dynamicObject.set("runtime", runtime);
		// elestartdate and eleenddate hold the period the data actually covers, which can differ
		// from startdata and enddata.
		dynamicObject.set("elestartdate", eleDateMap.get("elestartdate"));
		dynamicObject.set("eleenddate", eleDateMap.get("eleenddate"));
		dynamicObject.set("elementDef", eleId);
		dynamicObject.set("usetype", this.getUserType());
		// 分母是否为零
		dynamicObject.set("isdenominatorzero", isDenominatorZero);
		dynamicObject.set("isemptyfield", isEmptyField);

		// Updates are saved directly. A new object is saved only while holding a FunctionMutex
		// keyed by org id and a name built from code and period, and only if a re-query still
		// finds nothing. If the lock is refused or a row appeared meanwhile, the object is
		// returned unsaved; exceptions are logged, not rethrown.
		if (isExist) {
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		} else {
		    //加锁后重新查询一次，若仍不存在则新增
		    try (FunctionMutex funMutex = FunctionMutex.create()) {
		        boolean success = funMutex.require(Long.parseLong(orgid), "createElementResult" + elementCode + startDateStr + endDateStr);
		        if (success) {
		            List<Element> doAgainQueryResList = this.queryElementValue(orgid, elementCode, Collections.singletonList(period));
		            if (EmptyCheckUtils.isEmpty(doAgainQueryResList)){
                    
		                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		            }
		        }
			 } catch (Exception e) {
				logger.error("互斥锁失败：" + e.getMessage());
			 }

			
		}
		return dynamicObject;
	}

	public List<Element> queryElementValue(String orgid, String elementCode, List<Map<String, String>> periodList) {
		logger.info("开始查询元素结果值。queryElementValue。");
		List<Element> list = new ArrayList<Element>();
		
		// orgid must be numeric, because it is parsed to match the org column.
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid));

		QFilter elementFilter = new QFilter("element", QCP.equals, elementCode);

		QFilter usetypeFilter = new QFilter("usetype", QCP.equals, this.getUserType());
		// An empty period list returns null rather than an empty list.
		if (periodList.isEmpty()) {

			return null;
		}

		// define the result element query filter.
		QFilter qPeriods = null;
		for (int i = 0; i < periodList.size(); i++) {
			// Each period matches startdata exactly, and enddata either as parsed or at 23:59:59
			// of the day in endDate's first ten characters. All periods are combined with or.
			String endDateStr = periodList.get(i).get("endDate");
			Date endDate = DateUtils.stringToDate(endDateStr);
			// 结束时间兼容当天 23:59:59
			QFilter endFilter = new QFilter("enddata", QCP.equals, endDate).or("enddata", QCP.equals,
					DateUtils.stringToDate(endDateStr.substring(0,10)+" 23:59:59", "yyyy-MM-dd HH:mm:ss"));
			QFilter qFilter = new QFilter("startdata", QCP.equals,
					DateUtils.stringToDate(periodList.get(i).get("startDate"))).and(endFilter);

			if (0 == i || qPeriods == null) {
				qPeriods = qFilter;
			} else {
				qPeriods.or(qFilter);
			}
		}

		// Rows come back oldest runtime first.
		DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result",
				"id,name,startdata,enddata,value,isemptyfield", new QFilter[] { orgFilter, elementFilter, usetypeFilter, qPeriods },
				"runtime asc");

		// Rows are mapped to Element by reflection: each declared field is paired with the setter
		// named set plus its capitalised name, which is fed the column of that name as a string.
		// Setters are keyed by name only, so one overload per name survives. Any failure is logged
		// and the list built so far is returned.
		Field[] fields = Element.class.getDeclaredFields();
		Method method[] = Element.class.getDeclaredMethods();

		try {
			Map<String, Method> methods = new HashMap<>(method.length);
			for (Method e : method) {
				methods.put(e.getName(), e);
			}
			for (DynamicObject d : doc) {
				Element elementValue = new Element();

				for (Field field : fields) {
					String name = field.getName();
					Method m = methods.get("set" + name.substring(0, 1).toUpperCase() + name.substring(1));

					if (null != m) {
						m.invoke(elementValue, d.getString(name));
					}
				}
				list.add(elementValue);
			}
		} catch (Exception e2) {
			logger.error(e2.getMessage());
		}

		logger.info("结束查询元素结果值。queryElementValue。");
		return list;
	}

	/**
	 * Reads stored results for formula operands, querying only operands of type "1". Each is
	 * matched on org, code, exact start and an end at the last day of its end month. usetype is
	 * fixed to "0" here instead of coming from getUserType. Empty input gives null; input without
	 * a type "1" operand gives an empty list.
	 */
	public static List<Formula> queryElementValues(String orgid, List<Formula> elements, Date startDate,Date endDate) {

		if (elements.isEmpty()) {

			return null;
		}
		logger.info("开始查询元素结果值。queryElementValues。");

		QFilter qelements = null;
		for (Formula formula : elements) {

			if (!"1".equals(formula.getType())) {
				continue;
			}
			String elementCode = formula.getCode();
			Date start = formula.getStartDate();
			Date end = formula.getEndDate();
			logger.info("queryElementValues()。elementCodes:" + elementCode + ",start:" + start + ",end:" + end
					+ ",orgid:" + orgid);

			QFilter elementcode = new QFilter("element", QCP.equals, elementCode);

			QFilter startdata = new QFilter("startdata", QCP.equals,
					DateUtils.stringToDate(DateUtils.format(start)));
			
			// enddata is matched in two forms: the month's last day after a format-and-parse round
			// trip, and the value getLastDateOfMonth returns directly.
			QFilter enddata = new QFilter("enddata", QCP.equals,
					DateUtils.stringToDate(DateUtils.format(DateUtils.getLastDateOfMonth(end))));
			enddata.or(new QFilter("enddata", QCP.equals,
					DateUtils.getLastDateOfMonth(end)));

			QFilter qelement = new QFilter("org", QCP.equals, Long.parseLong(orgid));
			QFilter usetype = new QFilter("usetype", QCP.equals, "0");

			qelement.and(elementcode);

			qelement.and(startdata);
			qelement.and(usetype);
			qelement.and(enddata);
			

			if (null == qelements) {
				qelements = qelement;
			} else {
				qelements.or(qelement);
			}
		}
		if (EmptyCheckUtils.isEmpty(qelements)) {
			return Collections.EMPTY_LIST;
		}

		List<Formula> list = new ArrayList<Formula>();
		// 按运行时间升序查询
		DynamicObjectCollection doc = QueryServiceHelper.query("tdm_element_result",
				"id,element,name,startdata,enddata,value,isemptyfield,isdenominatorzero", new QFilter[] {qelements},
				"runtime asc");
		

		// Rows are in ascending runtime order, so one element and period can appear more than once
		// with the latest last. Values are copied as strings.
		for (DynamicObject dynamicObject : doc) {

			Formula formula = new Formula("1");
			formula.setStartDate(dynamicObject.getDate("startdata"));
			formula.setEndDate(dynamicObject.getDate("enddata"));
			formula.setValue(dynamicObject.getString("value"));
			formula.setCode(dynamicObject.getString("element"));
			formula.setName(dynamicObject.getString("name"));
			formula.setIsEmptyField(dynamicObject.getString("isemptyfield"));
			formula.setIsDenominatorZero(dynamicObject.getString("isdenominatorzero"));
			list.add(formula);

		}
		logger.info("结束查询元素结果值。queryElementValues。");
		return list;

	}

}
