/*
 * Builds the data for a tax risk health-check view of one organisation over a date range.
 * selectData finds enabled check lists covering the range, falling back to lists with no
 * organisation, then narrows to risks that have run entries for the organisation and loads their
 * run results inside the range. Those results feed two lookups: getRecords, which summarises
 * anomaly records per result id, and three getMap passes, which attach each risk definition's
 * readable expression, texts and guidance to its sorted results. Both parts share only the
 * returned map, under the keys "recordMap" and "resultMap".
 */
package kd.taxc.tctrc.business.checkup;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.business.riskdefinition.ElementVerifyBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskNumberBusiness;
import kd.taxc.tctrc.business.riskdefinition.RiskSamplingBusiness;
import kd.taxc.tctrc.business.riskdefinition.TdmElementGroupBusiness;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.helper.RiskNumberHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TctrcRiskIndexBusiness {

	 private static final String ENTRYENTITY = "entryentity";
	
	
	 public static  Map<String, Object> selectData(Long orgId, Date startDate, Date endDate){

	        //1、查询核查清单，获取组织，有效性，是否展示
	        QFilter qFilter = new QFilter("entryentity1.orgid", "=", orgId);
			// A check list matches only when its own period fully contains the requested range, so
			// a list running January to December covers a March query but not one from December to
			// February.
			qFilter = qFilter.and(new QFilter("startdate", "<=", startDate));
			qFilter = qFilter.and(new QFilter("enddate", ">=", endDate));
	        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
	        qFilter = qFilter.and(new QFilter(ENTRYENTITY+".isshow", "=", "1"));
	        DynamicObjectCollection checkLists = QueryServiceHelper.query("tctrc_check_list",
	                "id,entryentity.riskdefinition,entryentity1.orgid", new QFilter[]{qFilter});
	        // When the organisation has no matching check list, lists whose organisation entry is
	        // empty are used instead, under the same period, enable and show rules.
	        if(CollectionUtils.isEmpty(checkLists)){
	            checkLists =  QueryServiceHelper.query("tctrc_check_list",
	                    "id,entryentity.riskdefinition,entryentity1.orgid", new QFilter[]{
							new QFilter("entryentity1.orgid", "is null", null)
							.and(new QFilter("startdate", "<=", startDate))
							.and(new QFilter("enddate", ">=", endDate))
							.and(new QFilter("enable", "=", "1"))
							.and(new QFilter(ENTRYENTITY+".isshow", "=", "1"))});
	        }
	        // Collects the risk definitions of every matching check list, so a definition listed
	        // twice is queried only once.
	        Set<Long> riskcheckSet = checkLists.stream().map(v -> v.getLong("entryentity.riskdefinition")).collect(Collectors.toSet());

	        //2、根据企业，风险定义查询风险执行清单
	        DynamicObjectCollection runLists = QueryServiceHelper.query("tctrc_risk_run_list", "id,risk,runorg", new QFilter[]{
	                new QFilter("runorg", "=", orgId),
	                new QFilter("risk", "in", riskcheckSet)});

	        // Only risks that have a run entry for this organisation go on to the result query.
	        Set<Long> riskSet = runLists.stream().map(v -> v.getLong("risk")).collect(Collectors.toSet());
	        //3、查询风险定义执行结果
	        DynamicObjectCollection resultObject = QueryServiceHelper.query("tctrc_risk_run_result", "id,risk,risk.resultshow," +
					"risk.bmvalue,datestring,rlevel.name,rlevel.id,startdate,result", new QFilter[]{
	                new QFilter("risk", "in", riskSet),
	                new QFilter("runorg", "=", orgId),
					new QFilter("rlevel.id", "not in", Arrays.asList(5, 4)),
					new QFilter("startdate", ">=", startDate),
					new QFilter("enddate", "<=", endDate)});
			// Sorting before groupingBy keeps each risk's list in ascending start-date order,
			// because grouping preserves encounter order; this list becomes the "detail" value in
			// getMap.
			Map<Long, List<DynamicObject>> riskGroup = resultObject.stream().sorted(Comparator.comparing(v -> v.getDate("startdate")))
					.collect(Collectors.groupingBy(s->s.getLong("risk")));
	        Set<Long> resultRiskSet = resultObject.stream().map(v -> v.getLong("risk")).collect(Collectors.toSet());
	        Set<Long> resultIdSet = resultObject.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
	        //4、查询风险定义内容
	        DynamicObject[] numberObject = RiskNumberBusiness.getRiskNumber(resultRiskSet);
	        DynamicObject[] verifyObject = ElementVerifyBusiness.getElementVerify(resultRiskSet);
	        DynamicObject[] samplingObject = RiskSamplingBusiness.getRiskSampling(resultRiskSet);
			Map<String, Object> returnMap = new HashMap<>(2);

			Map<Long, String> recordMap = getRecords(resultIdSet);
			returnMap.put("recordMap", recordMap);

	        Map<Long, Map<String, Object> > resultMap = new HashMap<>();

			// All three calls write into the same resultMap, each adding one entry per definition
			// id that has results.
			getMap(numberObject, riskGroup, resultMap);
			getMap(verifyObject, riskGroup, resultMap);
			getMap(samplingObject, riskGroup, resultMap);


			returnMap.put("resultMap", resultMap);

			return returnMap;
	    }

	/**
	 * 属性异常记录
	 * @param resultIdSet
	 * @return
	 */
	 private static  Map<Long, String> getRecords(Set<Long> resultIdSet) {

		 // Loads every anomaly record attached to any of the selected run results.
		 DynamicObject[] recordsLoad = BusinessDataServiceHelper.load("tctrc_result_records"
				 , "id,resultid,title,exist", new QFilter[]{
						 new QFilter("resultid","in" , resultIdSet)});

		 // Groups the records by the run result they belong to.
		 Map<Long, List<DynamicObject>> recordsGroup = Arrays.stream(recordsLoad).collect(Collectors.groupingBy(s -> s.getLong("resultid")));

		 Map<Long,String > records = new HashMap<>(10);

		 for (Map.Entry<Long, List<DynamicObject>> entry : recordsGroup.entrySet()) {

			 // Reduces a result's records to their distinct "exist" values.
			 List<String> existSet = entry.getValue().stream().map(v -> v.getString("exist"))
			 		.distinct().collect(Collectors.toList());

			 if (CollectionUtils.isEmpty(existSet) ) {
			 	continue;
			 }
			 // A result is recorded only when all its records agree: values "1","1" give "1",
			 // while "1","0" give two distinct values and the result is left out of the map.
			 if (existSet.size() == 1) {
				 records.put(entry.getKey() , existSet.get(0));
			 }

		 }
		 return records;
	 }

	/**
	 * Turns risk definitions into view maps keyed by definition id, holding name, optional
	 * describe, risk type, a readable expression, the two guidance entry collections and the
	 * risk's sorted results as "detail".
	 */
	private static void getMap(DynamicObject[] definitions, Map<Long, List<DynamicObject>> riskGroup, Map<Long, Map<String, Object>> resultMap) {
			if (definitions != null && definitions.length > 0) {
				// Element groups are loaded once per call and only when there are definitions;
				// they are used only for the number expression.
				DynamicObjectCollection elementGroups = TdmElementGroupBusiness.getTdmElementGroup();
				for (DynamicObject dynamicObject : definitions) {
					// Definitions with no results in the range get no entry.
					if (CollectionUtils.isEmpty(riskGroup.get(dynamicObject.getLong("id")))) {
						continue;
					}
					Map<String, Object> map = new HashMap<>();
					// Number risks have their stored json expression rendered through the element
					// groups; other risk types build the expression from their entry rows.
					if (RiskTypeEnum.NUMBER.getKey().equals(dynamicObject.getString("risktype"))) {
						map.put("expression", RiskNumberHelper.transformNumberToName(
								dynamicObject.getString("json"), dynamicObject.getLong("id"), elementGroups));
					} else if (RiskTypeEnum.VERIFY.getKey().equals(dynamicObject.getString("risktype"))) {
						map.put("expression", dynamicObject.getDynamicObjectCollection("entryentity").stream()
								.map(v -> v.getString("text"))
								.collect(Collectors.joining(HealthUtil.getAnd())));
					} else if (RiskTypeEnum.SAMPLING.getKey().equals(dynamicObject.getString("risktype"))) {
						// Sampling rows are prefixed with their table's business name, so rows
						// T1/a and T2/b give "T1 : a", then the HealthUtil conjunction, then "T2 :
						// b".
						map.put("expression", dynamicObject.getDynamicObjectCollection("entryentity").stream()
								.map(v -> v.getString("tableid.bizname") + " : " + v.get("text"))
								.collect(Collectors.joining(HealthUtil.getAnd())));

					}
					map.put("name", dynamicObject.getString("name"));
					// describe is stored only when it has text, so callers must allow for the key
					// being absent.
					if(StringUtils.isNotEmpty(dynamicObject.getString("describe"))){
						map.put("describe", dynamicObject.getString("describe"));
					}
					map.put("detail", riskGroup.get(dynamicObject.getLong("id")));
					map.put("risktype", dynamicObject.getString("risktype"));
					map.put("guideentity2", dynamicObject.getDynamicObjectCollection("guideentity2"));
					map.put("guideentity21", dynamicObject.getDynamicObjectCollection("guideentity21"));
					resultMap.put(dynamicObject.getLong("id"), map);
				}
			}
		}

}
