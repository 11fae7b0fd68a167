/*
 * Queries organisations from the platform's org tables. The tax organisation view is found by its
 * view number, and that one lookup supplies both view getters and the subordinate expansion in
 * mergeOrgIds. The other methods filter orgs by enable and virtual flags, build permission-scoped
 * tree nodes, map a view's structure rows by org id, and restrict an org F7 list to permitted,
 * enabled orgs. Each public method runs its own queries and keeps no state between calls.
 */
package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.PermissionUtils;
import kd.taxc.tctrc.common.util.TreeUtils;

/**
 * 组织查询：组织视图（税务组织视图编码为40）、组织状态、上下级
 */
public class OrgServiceHelper {

    private static final String BOS_ORG = "bos_org";

    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";

    /**
     * 税务组织视图编码
     */
    private static final String TAX_ORG_VIEW_NUMBER = "40";

    /**
     * 合并时包含所有下级组织
     */
    private static final String MERGE_WITH_CHILDREN = "3";

    /**
     * Passed unchanged as the permission item to PermissionUtils.getAllPermOrgs in the F7
     * listener.
     */
    private static final String PERM_QUERY = "47150e89000000ac";

    /**
     * 税务组织视图的id，未维护时返回null
     */
    public static Long getLocalDefaultViewId() {
        // The view is looked up again on every call. The result is null when no view row carries
        // number 40, so callers of this id must handle null.
        DynamicObject view = getTaxOrgView();
        return view == null ? null : view.getLong("id");
    }

    /**
     * 税务组织视图所属的业务模型（职能类型）id，未维护时返回null
     */
    public static Long getDefaultViewSchemaInfoId() {
        DynamicObject view = getTaxOrgView();
        // treetype is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException instead of returning null.
        return view == null || view.getString("treetype") == null ? null : Long.valueOf(view.getString("treetype"));
    }

    private static DynamicObject getTaxOrgView() {
        return QueryServiceHelper.queryOne(BOS_ORG_VIEWSCHEMA, "id,treetype",
                new QFilter[]{new QFilter("number", QCP.equals, TAX_ORG_VIEW_NUMBER)});
    }

    /**
     * 组织状态（0-禁用，1-启用），未找到组织时返回null
     */
    public static String getOrgStatusById(String orgid) {
        // The id is compared as the given string. An unknown id yields no row and therefore null,
        // not "0".
        DynamicObject org = QueryServiceHelper.queryOne(BOS_ORG, "enable", new QFilter[]{new QFilter("id", QCP.equals, orgid)});
        return org == null ? null : org.getString("enable");
    }

    /**
     * 所有启用的组织id
     */
    public static List<Long> getAllOrgEnable() {
        return getOrgLists(Boolean.TRUE, null);
    }

    /**
     * 按启用状态、是否虚体筛选组织id，条件为null时不筛选
     */
    public static List<Long> getOrgLists(Boolean isEnable, Boolean isVirtual) {
        List<QFilter> filters = new ArrayList<>(2);
        if (isEnable != null) {
            // enable is compared with BooleanEnum codes, while isvirtual below is compared with
            // the Boolean itself.
            filters.add(new QFilter("enable", QCP.equals, isEnable ? BooleanEnum.YES.getCode() : BooleanEnum.NO.getCode()));
        }
        if (isVirtual != null) {
            filters.add(new QFilter("isvirtual", QCP.equals, isVirtual));
        }
        // When both arguments are null the filter array is empty and every org id is returned.
        return QueryServiceHelper.query(BOS_ORG, "id", filters.toArray(new QFilter[0])).stream()
                .map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 有权限的组织树节点（不考虑组织是否启用），节点的上级id为其上级组织
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
        // The second argument is false here and true in the F7 listener. That flag is the only
        // difference between these two uses of the permission query.
        DynamicObjectCollection orgs = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(appNumber, entityId, type), false);
        List<TreeNode> nodes = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            TreeNode node = new TreeNode();
            node.setId(org.getString("id"));
            node.setParentid(org.getString("parentid"));
            node.setText(org.getString("name"));
            node.setLongNumber(org.getString("longnumber"));
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 组织视图中的组织结构行，key为组织id
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
        // The caller's filter is ANDed onto the view condition, so it can narrow the result but
        // never widen it to other views.
        QFilter filter = new QFilter("view", QCP.equals, orgViewSchemaId);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        Map<String, DynamicObject> orgMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(BOS_ORG_STRUCTURE,
                "id,org,org.number as number,org.name as name,parent,isleaf,longnumber", filter.toArray(), "longnumber")) {
            orgMap.put(row.getString("org"), row);
        }
        return orgMap;
    }

    /**
     * 合并组织id：status为3时加入税务组织视图中的所有下级组织，否则只取传入的组织
     */
    public static List<Long> mergeOrgIds(List<Long> idList, String status) {
        if (MERGE_WITH_CHILDREN.equals(status)) {
            // The subordinate lookup uses the tax view id, which is null when that view is
            // missing.
            return OrgUnitServiceHelper.getAllSubordinateOrgs(getLocalDefaultViewId(), idList, true);
        }
        // A new list is returned so that callers can change it without touching idList. A null
        // idList throws NullPointerException here.
        return new ArrayList<>(idList);
    }

    /**
     * 组织F7只列出有权限且启用的税务组织
     */
    public static void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        // The cast assumes the F7 opens a list form; any other show parameter throws
        // ClassCastException.
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setCustomParam("orgViewSchemeNumber", TAX_ORG_VIEW_NUMBER);
        // The view number is set twice: once through setCustomParam and once directly in the
        // custom-param map under a second key.
        formShowParameter.getCustomParams().put("orgFuncId", TAX_ORG_VIEW_NUMBER);
        formShowParameter.setCaption(ResManager.loadKDString("税务组织", "OrgServiceHelper_0", "taxc-tctrc-common", new Object[0]));
        // These are permitted orgs for this app's org entity with the enabled flag on, reduced to
        // their ids for the list filter.
        List<Long> orgIds = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs("tctrc", BOS_ORG, PERM_QUERY), true)
                .stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, orgIds));
    }
}
