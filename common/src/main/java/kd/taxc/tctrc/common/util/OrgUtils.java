/*
 * Answers organization questions for the tax apps. It checks and loads declaration-plan rows from
 * the org group form by tax type and validity window. It reads organization structure rows into
 * flat maps keyed by org id, links them into parent-to-children lists, and turns those into a
 * TreeNode hierarchy whose siblings are sorted with a Chinese-locale collator. getChildrenIds
 * shows the intended order: getAllOrgByViewId, then getOrgTreeMap, then createTreeNode, then
 * createChildNodes. Permission helpers narrow org lists or taxpayer records to what the current
 * user may see. The only shared state is the static collator and the constants.
 */
package kd.taxc.tctrc.common.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;

public class OrgUtils {

    private static final Log logger = LogFactory.getLog(OrgUtils.class);
    
    /**
     * Assigned once in the static block below; sortTreeNode is its only user and orders sibling
     * nodes by their display text with it.
     */
    private static Comparator<Object> CHINA_COMPARATOR;
    /**
     * Always true, so getAllOrgByViewId ANDs in any non-null caller filter.
     */
    private static final boolean DISABLED_FILTER = true;

    public final static String FORM_ORG_GROUP = "tctb_org_group_latest";
	public final static String TCCIT_NSSB_POLICY = "tccit_seasonal_policy";
    public final static String FORM_ORG_GROUP_ENTRY = "orgrow";
    private static final String FIELD_EFFECTDATE = "effectdate";
    private static final String FIELD_INVALIDDATE = "invaliddate";
    
    
    public static final Set<String> MUST_IS_TAXPAYER= new HashSet<>(Arrays.asList(
    		"tccit_seasonal_declare",
    		"tccit_seasonal_declare2",
    		"tccit_mainpage",
    		"tccit_newmainpage",
    		"tcvat_draft_page",
    		"tcvat_declare_home",
    		"tcvat_declare_edit",
    		"tcret_pbt_declare_home",
    		"tcct_draft_edit",
    		"tcct_declare_new",
    		// 基础平台 登录后
    		"tcvat_apphome",
    		"tccit_apphome",
    		"tcret_apphome_new",
    		"tcct_apphome",
    		"tsate_declare_config"
    		));
	static {
		// A Collator for Locale.CHINA orders Chinese names by locale rules instead of raw char
		// codes.
		CHINA_COMPARATOR = Collator.getInstance(Locale.CHINA);
	}
    
    /**
     * 检查指定组织在指定所属期是否具有指定申报方式
     * 
     * @param orgid 组织ID
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param declaration 申报方式
     * @return 如果指定组织具有指定申报方式，返回true，否则返回false
     */
    public static Boolean checkOrgDeclaration(Long orgid, Date startDate, Date endDate, String declaration) {

        // All filters in the array are ANDed, and exists returns true when at least one row
        // matches. The plan must start on or before startDate and either have no invalid date or
        // stay valid through endDate, so it covers the whole period. Example: effective Jan 1 with
        // no invalid date matches a Mar 1 to Mar 31 period, while an invalid date of Mar 20 does
        // not.
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter summaryOrgTypeFilter = new QFilter("summaryorgtype", "=", "1");
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, orgid);
        QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, "zzs");
        QFilter declarationFilter = new QFilter("orgrow.declaration", QCP.equals, declaration);
        QFilter effectDateFilter = new QFilter(FIELD_EFFECTDATE, QCP.less_equals, startDate);
        QFilter invalidDateFilter = (new QFilter(FIELD_INVALIDDATE, QCP.is_null, null)).or(new QFilter(FIELD_INVALIDDATE, QCP.large_equals, endDate));
        return QueryServiceHelper.exists(FORM_ORG_GROUP, new QFilter[]{statusFilter, summaryOrgTypeFilter, orgFilter, taxTypeFilter, declarationFilter, effectDateFilter, invalidDateFilter});
    }

    /**
     * 获取组织在指定所属期内生效的增值税申报方案
     * @param orgid  组织ID
     * @param startDate  申报开始日期
     * @param endDate  申报结束日期
     * @return  申报方案
     */
    public static DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate) {
        // Uses the same validity window as checkOrgDeclaration but no summaryorgtype or
        // declaration filter. loadSingle returns one plan with its orgrow entry fields, so the
        // caller inspects the entries itself.
        QFilter statusFilter = new QFilter("status", QCP.equals, "2");
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, orgid);
        QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, "zzs");
        QFilter effectDateFilter = new QFilter(FIELD_EFFECTDATE, QCP.less_equals, startDate);
        QFilter invalidDateFilter = (new QFilter(FIELD_INVALIDDATE, QCP.is_null, null)).or(new QFilter(FIELD_INVALIDDATE, QCP.large_equals, endDate));
        QFilter auditStatusFilter = new QFilter("status", QCP.equals, "2");
        return BusinessDataServiceHelper.loadSingle(FORM_ORG_GROUP, "id, summaryorgtype, summaryway,orgrow.orgid,orgrow.orgname,orgrow.declaration", new QFilter[]{statusFilter,orgFilter, taxTypeFilter, effectDateFilter, invalidDateFilter,auditStatusFilter});
    }
    
	/**
	 * @param type 税种类型
	 * @return 该类型已审核、申报方式为3且当前在有效期内的组织
	 * 
	 */
	public static DynamicObjectCollection queryOrgGroupDetailForCollected(String type) {
		// The alias makes each returned row expose the id under the plain key orgid.
		String fields = "orgrow.orgid as orgid";
		Date now = new Date();
		QFilter statusFilter = new QFilter("status", "=", "2");
		QFilter typeFilter = new QFilter("taxtype", "=", type);
		QFilter declaration = new QFilter("orgrow.declaration", "=", "3");
		// Validity is judged against the end of the current month through getQFilter(now).
		QFilter[] filters = new QFilter[] { statusFilter, typeFilter, declaration, getQFilter(now) };
		return QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters);
	}
    
    /**
     * 查询企业组织结构所有组织（不考虑组织是否启用）
     * @return
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
    	return OrgServiceHelper.getAllPermNodes(appNumber,entityId,type);
    }
    
    /**
     * 获取组织状态（0-禁用，1-启用）
     * @param orgid
     * @return
     */
    public static String getOrgStatusById(String orgid) {
    	return OrgServiceHelper.getOrgStatusById(orgid);
    }
    
    /**
     * 当前登录组织 所在业务模型明细ID
     * @return
     */
    public static Long getDefaultViewSchemaInfoId() {
    	return OrgServiceHelper.getDefaultViewSchemaInfoId();
    }
    
    /**
     * 获取组织结构，仅包含已启用的组织
     * @param orgViewSchemaId 业务模型明细ID
     * @return
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId) {
		return getAllOrgByViewId(orgViewSchemaId, null);
	}
    
    /**
     * 获取组织结构，仅包含已启用的组织
     * @param orgViewSchemaId 业务模型明细ID
     * @param qFilter
     * @return
     */
    public static Map<String, Map<String,String>> getAllOrgByViewId(Long orgViewSchemaId,QFilter qFilter) {
    	//获取所有组织结构信息
    	QFilter orgViewIdFilter = new QFilter("view", QCP.equals, orgViewSchemaId);
    	if(DISABLED_FILTER && qFilter != null) {
    		orgViewIdFilter.and(qFilter);
    	}
    	// This filter is added unconditionally, so disabled orgs never appear regardless of
    	// qFilter.
    	orgViewIdFilter.and(new QFilter("org.enable", QCP.equals, "1"));
		Map<String, Map<String,String>> orgTreeMap = new HashMap<String, Map<String,String>>();
		// Rows come back sorted by longnumber, and try-with-resources closes the DataSet even if
		// reading a row fails. The first argument is only a name string for the query.
		try (DataSet data = QueryServiceHelper.queryDataSet(
            "kd.tmc.fbd.formplugin.companysys.CompanySysViewEdit.getAllOrgByViewId()", "bos_org_structure",
            "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", orgViewIdFilter.toArray(),
            "longnumber")) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap<String, String>();
                Row row = data.next();
                // The map is keyed by org id, not structure row id, so a later row for the same
                // org overwrites the earlier one.
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                // createTreeNode treats the parentid string "0" as the root marker.
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
		return orgTreeMap;
    }
    
    /**
     * 传入组织结构ID返回包含此ID的组织结构树的Map
     * @param orgViewSchemaId 组织结构表格ID
     * @param qFilter 过滤条件
     * @return
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
    	return OrgServiceHelper.getAllOrgByView(orgViewSchemaId, qFilter);
    }
    
    /**
     * 获取父子关系组织
     * @param orgMap
     * @return
     */
    public static Map<String, List<Map<String,String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
    	// Every org ends up with an entry mapping its id to a list of its direct children, empty
    	// for leaves. buildOrgTree may fill a parent's entry before the loop reaches that parent.
    	Map<String, List<Map<String,String>>> orgTreeMap = new HashMap<String, List<Map<String,String>>>();
    	for(Map.Entry<String, Map<String, String>> orgEntry : orgMap.entrySet()) {
    		buildOrgTree(orgEntry.getValue(), orgMap, orgTreeMap);
    	}
		return orgTreeMap;
    };
    
    /**
     * 构造待返回的组织结构树
     * @param org 当前节点
     * @param orgMap 精简版的组织结构
     * @param orgTreeMap 待返回的组织结构树
     */
    public static void buildOrgTree(Map<String,String > org, Map<String, Map<String, String>> orgMap, Map<String, List<Map<String,String>>> orgTreeMap) {
    	// Example: orgMap {1:{parentid 0}, 2:{parentid 1}} with 2 visited first: list[2]=[],
    	// list[1] missing so it recurses into 1, which creates list[1]=[] and stops because "0" is
    	// not in orgMap; then 2 is added, giving {1:[org2], 2:[]}.
    	String orgid = org.get("id");
    	 // 递归出口
        if (orgid == null || orgid.equalsIgnoreCase("0")) {
            return;
        }
        
    	String parentid = org.get("parentid");
    	Map<String, String> parentOrg = orgMap.get(parentid);
    	// Creating the org's own list first lets a later child attach to it and lets buildTreeNode
    	// see it as a leaf when it stays empty.
    	if(orgTreeMap.get(orgid) == null) {
    		orgTreeMap.put(orgid, new ArrayList<Map<String, String>>());
    	}
    	
    	// 如 当前结构为 组织1（父ID:0）-组织2（父ID：1）-缺失组织（父ID：2）-组织3（父ID：缺失组织）
    	//当递归到父ID为缺失组织，查询不到parentOrg，则不继续构造组织树，需返回
    	if (parentOrg == null) {
    	    return;
        }
        
    	// Building the parent first guarantees its list exists before attaching. Because the org's
    	// own list was already created above, a parent cycle stops after one pass instead of
    	// recursing forever.
    	if(orgTreeMap.get(parentid) == null) {
    		buildOrgTree(parentOrg, orgMap, orgTreeMap);
    	}
    	List<Map<String, String>> parentList = orgTreeMap.get(parentid);
    	// 如 当前结构为 组织1（父ID:0）-组织2（父ID：1）-缺失组织（父ID：2）-组织3（父ID：缺失组织）
    	//当递归到组织2时，查询不到parentOrg，则不继续构造组织树，需返回
		if(parentList == null) {
		    return;
        }
		// An org can be processed both in its own loop turn and through a child's recursion;
		// contains compares map contents, so the second visit adds no duplicate.
		if(!parentList.contains(org)) {
			parentList.add(org);
		}
	}
    
    /**
     * 创建根节点
     * @param orgTreeMap
     * @return
     */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap) {
		TreeNode root = null;
		// 获取根节点Id
		Map<String, Map<String, String>> rootIdMap = orgTreeMap.entrySet().stream()
				.filter(v -> "0".equals(v.getValue().get("parentid")))
				.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
		Set<String> rootIdSet = rootIdMap.keySet();
		if (!rootIdSet.isEmpty()) {
			// Only one root is used; with several parentid "0" entries the choice follows the key
			// set's iteration order.
			String rootId = rootIdSet.toArray(new String[0])[0];
			String rootName = orgTreeMap.get(rootId).get("name");
			root = new TreeNode();
			root.setParentid("");
			root.setId(rootId);
			root.setText(rootName);
			// The root starts open at level 1 with fullname equal to its name. isleaf "0" is
			// provisional and buildTreeNode sets it to "1" if no children are found.
			root.setIsOpened(true);
			root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));
			HashMap<String, String> dataMap = new HashMap<>();
			dataMap.put("isleaf", "0");
			dataMap.put("level", "1");
			dataMap.put("fullname", rootName);
			root.setData(dataMap);
		}
		return root;
	}

    /**
     * 构造根节点下面的子节点
     * @param orgTreeMap
     * @param rootId
     * @param root
     * @return
     */
    public static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,TreeNode root) {
        // Returns null instead of the root when any input is missing or the child map is empty, so
        // callers must not assume a tree came back.
        if(orgTreeMap == null  || rootId == null  || orgTreeMap.size() == 0 || root  == null ) {
            return null;
        }

		buildTreeNode(orgTreeMap, rootId, root);
		return root;
	}
	/**
	 * 构建树节点及其子节点
	 * @param orgTreeMap 组织结构树
	 * @param rootId 节点ID
	 * @param treeNode 节点
	 */
	public static void buildTreeNode(Map<String, List<Map<String,String>>> orgTreeMap, String rootId, TreeNode treeNode) {
		// Depth-first: each child is attached and then expanded before its next sibling.
		List<Map<String, String>> childList = orgTreeMap.get(rootId);
		// The cast requires the node data to be a HashMap, which holds for nodes made by
		// createTreeNode and by this method.
		HashMap<String, String> dataMap = (HashMap<String, String>) treeNode.getData();
		if (childList == null || childList.size() == 0) {
			dataMap.put("isleaf", "1");
			return;
		}
		String parentLongNumber = treeNode.getLongNumber();
		// The node data must carry a numeric "level", otherwise parseInt throws.
		int parentLevel = Integer.parseInt(dataMap.get("level"));
		String parentName = dataMap.get("fullname");
		for(Map<String, String> org : childList) {
			TreeNode childrenTree = new TreeNode();
			String orgid = org.get("id");
			// Skips children with id "0" or no name, and with them their whole subtree.
			if ("0".equals(orgid) || StringUtils.isEmpty(org.get("name"))) {
				continue;
			}
			childrenTree.setParentid(org.get("parentid"));
			childrenTree.setId(orgid);
			childrenTree.setText(org.get("name"));
			childrenTree.setIsOpened(false);
			// The long number is rebuilt from the parent's long number and the child id, ignoring
			// the org's own longnumber. Example: root "01", child 123, grandchild 456 gives
			// "01!123" and "01!123!456".
			childrenTree.setLongNumber(parentLongNumber + "!" + orgid);
			HashMap<String, String> childDataMap = new HashMap<>();
			childDataMap.put("isleaf", "0");
			childDataMap.put("level", String.valueOf(parentLevel + 1));
			// Example: root A at level 1, child B at level 2 with fullname "A_B", grandchild C at
			// level 3 with "A_B_C".
			childDataMap.put("fullname", parentName + "_" + org.get("name"));
			childrenTree.setData(childDataMap);

			treeNode.addChild(childrenTree);
			buildTreeNode(orgTreeMap, orgid, childrenTree);
		}
		// Sorting runs once after all children are attached, so every level is ordered by name.
		sortTreeNode(treeNode.getChildren());
	}

	/**
	 * 对节点的子节点进行排序
	 * @param nodes
	 */
	public static void sortTreeNode(List<TreeNode> nodes) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}

		Collections.sort(nodes, (node1, node2) -> {return CHINA_COMPARATOR.compare(node1.getText(), node2.getText());});
	}
    /**
     * 主体组织业务模型id
     * @return
     */
    public static Long getLocalDefaultViewId() {
    	return OrgServiceHelper.getLocalDefaultViewId();
    }
    
    /**
     * Builds (effect ≤ month-end AND invalid ≥ month-end) OR (effect ≤ month-end AND invalid is
     * null). Example: enddate Mar 15 gives the last date-time of Mar 31; a row invalid on Mar 20
     * fails and one invalid on Apr 1 passes.
     */
    public static QFilter getQFilter(Date enddate){
		QFilter q =new QFilter(FIELD_EFFECTDATE,QCP.less_equals, DateUtils.getLastDateTimeOfMonth(enddate)).and(FIELD_INVALIDDATE, QCP.large_equals, DateUtils.getLastDateTimeOfMonth(enddate));
		q=q.or(new QFilter(FIELD_EFFECTDATE,QCP.less_equals, DateUtils.getLastDateTimeOfMonth(enddate)).and(QFilter.isNull(FIELD_INVALIDDATE)));
		return q;
	}
    
	public final static List<String> getOrgIdByStructurePkids(List<String> structureIds) {
		// Each structure id must be numeric or Long.parseLong throws. The result holds org ids as
		// strings, or an empty list when nothing matches.
		DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", "org",
				new QFilter[] { new QFilter("id", QCP.in,
						structureIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())) });
		return EmptyCheckUtils.isEmpty(dys) ? new ArrayList<>()
				: dys.stream().map(v -> v.getString("org")).collect(Collectors.toList());
	}
	
	public final static List<String> getStructurePkidsByOrgId(List<String> orgIds) {
		// Limited to structure rows of the default tax view. distinct removes repeated ids from
		// the result.
		DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", "id", new QFilter[] { new QFilter("org.id", QCP.in,
						orgIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())),getDefaultTaxOrgStructureViewQfilter()});
		return EmptyCheckUtils.isEmpty(dys) ? new ArrayList<>() : dys.stream().map(v -> v.getString("id")).distinct().collect(Collectors.toList());
	}
    
    /**
	 * 对组织ID进行合并，合并为父级组织ID及所有子IDS
	 * @param idList
	 * @return
	 */
	public static List<Long> mergeOrgIds(List<Long> idList,String status){
		return OrgServiceHelper.mergeOrgIds(idList,status);
	}

	public static List<Map<String,String>> queryOrgListForInitOrgComboItems(IFormView view,String[] excludeFormArray,String permissionEntiyId,String permissionConstant){
		List<Map<String, String>> orgItems = new ArrayList<>();
		DynamicObjectCollection collection;
		HasPermOrgResult hasPermOrgResult;
		// With no permission entity given, the view-level overload of getAllPermOrgs is used.
		if (StringUtils.isBlank(permissionEntiyId)){
			hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
		}else {
			hasPermOrgResult = PermissionUtils.getAllPermOrgs(view, permissionEntiyId, permissionConstant);
		}
		// Only a non-empty result without all-org permission narrows the list; every other case
		// loads the full org list.
		if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult)  && !hasPermOrgResult.hasAllOrgPerm()) {
			List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
			Map<String, List<Object>> convertParam = new HashMap<>(2);
			// The descendant expansion applies only when the current view's metadata number is in
			// excludeFormArray.
			if (EmptyCheckUtils.isNotEmpty(excludeFormArray) && Arrays.stream(excludeFormArray).anyMatch(v -> v.equals(PageShowCommon.getMetadataNumberByView(view)))){
				// 包含子孙组织
				orgList = mergeOrgIds(orgList, "3");
			}
			// convertParam builds a condition map keyed by "id" from the permitted ids for the org
			// query.
			TreeUtils.convertParam("id", orgList, convertParam);
			collection = TreeUtils.queryOrgListByCondition(convertParam);
		}else{
			collection = TreeUtils.getOrgLists();
		}
		if (!CollectionUtils.isEmpty(collection)){
			collection.stream().forEach( v ->{
				// Each row becomes a map of six string fields, matching the keys used by the tree
				// helpers above.
				Map<String, String> item = new HashMap<>(16);
				item.put("id", v.getString("id"));
				item.put("number", v.getString("number"));
				item.put("name", v.getString("name"));
				item.put("parentid", v.getString("parentid"));
				item.put("status", v.getString("status"));
				item.put("longnumber", v.getString("longnumber"));
				orgItems.add(item);
			});
		}
		return orgItems;
	}

	public static QFilter getDefaultTaxOrgStructureViewQfilter(){
		// 得到40业务模型的子组织
		QFilter treeTypeFilter =new QFilter("view.treetype",QCP.equals, String.valueOf(getDefaultViewSchemaInfoId()));
		// 得到组织结构ID40是税务组织
		QFilter viewNumberFilter =new QFilter("view.number",QCP.equals, "40");
		treeTypeFilter.and(viewNumberFilter);
		return treeTypeFilter;
	}
	
	public final static DynamicObjectCollection getTaxOrgListHasPermission(QFilter qFilter) {
		// Both null and an empty permitted list produce null instead of a collection.
		List<Long> orgids = getOrgListHasPermission();
		if (EmptyCheckUtils.isEmpty(orgids)) {
			return null;
		}
		return filterNonTaxPayerOrg(orgids,qFilter);
	}
	
	/**
	 * 当前用户有权限的组织ID，无任何组织权限时返回null
	 * @return
	 */
	public final static List<Long> getOrgListHasPermission() {
		List<Long> orgIds = new ArrayList<>();
		// Permission is read for fixed app, entity and permission item ids rather than for the
		// current view.
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs("tctrc", "tctrc_analysis_parent", "47150e89000000ac");
		// null, not an empty list, means the user has no org permission at all; an empty list
		// means permission exists but the query found no rows.
		if (hasPermOrgs.hasAllOrgPerm() || EmptyCheckUtils.isNotEmpty(hasPermOrgs.getHasPermOrgs())) {
			DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,false);
			if (!CollectionUtils.isEmpty(col)){
				for (DynamicObject org:col){
					orgIds.add(org.getLong("id"));
				}
			}
		}else{
			return null;
		}
		return orgIds ;
	}
	
	public static DynamicObjectCollection filterNonTaxPayerOrg(List<Long> orgids,QFilter qFilter) {
		// Only records whose tax org is flagged as taxpayer and whose orgid is in the list are
		// returned. A non-empty qFilter is ANDed in.
		QFilter istaxpayerFilter = new QFilter("taxorg.istaxpayer", QCP.equals, BooleanEnum.YES.getCode());
		QFilter orgFilter = new QFilter("orgid", QCP.in, orgids);
		DynamicObjectCollection taxmainCollection ;
		if(EmptyCheckUtils.isEmpty(qFilter)){
			 taxmainCollection = TaxcMainServiceHelper.queryDiy(new QFilter[] { istaxpayerFilter, orgFilter },
					TaxcMainServiceHelper.orgAreaIndustryFields); 
		}else{
			 taxmainCollection = TaxcMainServiceHelper.queryDiy(new QFilter[] { istaxpayerFilter, orgFilter, qFilter },
					TaxcMainServiceHelper.orgAreaIndustryFields); 
		}
		return taxmainCollection ;
	}
	
	public static Map<String, String> getInfoByOrgIdFromErp(String orgId, String... selectFields) {
		// orgId must be numeric, or parseLong throws before the query runs.
		QFilter idFilter = new QFilter("id", QCP.equals, Long.parseLong(orgId));
		StringBuilder selectStrBuilder = new StringBuilder();
		// Joins the field names with commas; the trailing comma is cut below. Example:
		// ("name","number") gives "name,number".
		for (int i = 0, len = selectFields.length; i < len; i++) {
			selectStrBuilder.append(selectFields[i]);
			selectStrBuilder.append(',');
		}
		String temp = selectStrBuilder.toString();
		String selectStr = temp.substring(0, temp.length() - 1);
		try (DataSet ds = QueryServiceHelper.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org", selectStr,
				new QFilter[] { idFilter }, "id")) {
			Map<String, String> map = new HashMap<>();
			Iterator<Row> iter = ds.iterator();
			// Only the first row is read; the map keys are the field names exactly as passed, and
			// the map stays empty when no row matches.
			if (iter.hasNext()) {
				Row row = iter.next();
				for (int i = 0; i < selectFields.length; i++) {
					map.put(selectFields[i], row.getString(selectFields[i]));
				}
			}
			return map;
		} catch (Exception e) {
			// A failing query is logged at info level and an empty map is returned instead of an
			// exception.
			logger.info("OrgUtils.getInfoByOrgIdFromErp", e);
		}
		return new HashMap<>();
	}
	
	
	/**
	 * 根据传入的组织ID列表，查询这些组织在业务模型40下的下级组织，并追加到传入的列表中
	 * 
	 * @param orgIds
	 * @return
	 */
	public static List<Long> getChildrenIds(List<Long> orgIds) {
		// Builds the whole view-40 tree through the same steps used elsewhere in this class before
		// looking up any org.
		Map<String, Map<String, String>> viewTreeMap = getAllOrgByViewId(Long.parseLong("40"));
		Map<String, List<Map<String, String>>> flatOrgTreeMap = OrgUtils.getOrgTreeMap(viewTreeMap);
		TreeNode viewRoot = OrgUtils.createTreeNode(viewTreeMap);
		// Without a root the input list is returned unchanged.
		if (viewRoot == null) {
			return orgIds;
		}
		OrgUtils.createChildNodes(flatOrgTreeMap, viewRoot.getId(), viewRoot);
		List<String> childNodes = new ArrayList<String>();
		// 默认适用组织下的组织都需要
		orgIds.stream().forEach((orgId) -> {
			// The node is looked up by the id's string form, and all its child ids are collected.
			TreeNode parentNode = viewRoot.getTreeNode(String.valueOf(orgId), 10);
			childNodes.addAll(TreeUtils.getChildIdList(parentNode));
		});
		List<Long> childIds = childNodes.stream().map(o -> {
			return Long.valueOf(o);
		}).collect(Collectors.toList());
		// The input list itself is extended and returned, so callers see it modified. An id can
		// appear twice if it was already in the input.
		orgIds.addAll(childIds);
		return orgIds;
	}

	/**
	 * 税务组织（40）中当前用户有权限的组织
	 * @param view
	 * @return
	 */
	public static List<Long> getTaxPermOrgs(IFormView view){

		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
		// Without all-org permission, the permitted ids are kept only if they are among the
		// view-40 orgs, in permission-list order; contains on a List makes each check a linear
		// scan.
		List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("40");
		if (hasPermOrgResult.hasAllOrgPerm()) {
			return allOrg;
		}
		List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
		return orgList.stream().filter(allOrg::contains).collect(Collectors.toList());
	}
}
