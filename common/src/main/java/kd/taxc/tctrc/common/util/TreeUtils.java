/*
 * Loads organizations of the local default organization view and turns flat lists of tree nodes
 * into a tree shown in a tree control. The convertParam overloads build a map from org field to
 * value list, and queryOrgListByCondition turns each entry into an "in" filter on that field.
 * build links nodes by parent id, fills the TreeView and stores the whole root as JSON in the page
 * cache under a key made from the control key. getRootNode and getTreeNode only read that cached
 * copy, so they return null until build has run for the same control.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.helper.OrgServiceHelper;

/**
 * 树与组织树工具
 */
public class TreeUtils {

    /**
     * Org structure entity. Each row links an org to its parent within a view, so every query also
     * filters on the view.
     */
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 组织列表字段：组织id、编码、名称、上级组织id、启用状态、长编码（取自默认组织视图）
     */
    private static final String ORG_FIELDS = "org.id as id,org.number as number,org.name as name,parent.id as parentid,"
            + "org.enable as status,longnumber";

    /**
     * Id given to the synthetic root, which is created only when the list has more than one top
     * node; those top nodes get this id as their parent id.
     */
    private static final String ROOT_ID = "0";

    /**
     * The control key is appended to this prefix, so each tree control on a page keeps its own
     * cached tree.
     */
    private static final String TREE_CACHE = "_tree_";

    /**
     * 单个条件：字段 -> 值列表
     */
    public static Map<String, List<Object>> convertParam(String key, Object value) {
        // The single value is wrapped in a list so the map has the same shape
        // queryOrgListByCondition expects for its "in" filters.
        Map<String, List<Object>> param = new HashMap<>(2);
        List<Object> values = new ArrayList<>(1);
        values.add(value);
        param.put(key, values);
        return param;
    }

    /**
     * 向条件中加入字段 -> 值列表
     */
    public static void convertParam(String key, List<?> values, Map<String, List<Object>> param) {
        // Copies into a new ArrayList, which also turns a List<?> into List<Object>; an existing
        // list for the key is replaced, not merged.
        param.put(key, new ArrayList<>(values));
    }

    /**
     * 按条件（组织字段 in 值列表）查询默认组织视图中的组织
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> param) {
        List<QFilter> filters = new ArrayList<>(4);
        // The view filter is always added, so an empty map still limits the result to the default
        // view.
        filters.add(new QFilter("view", QCP.equals, OrgServiceHelper.getLocalDefaultViewId()));
        for (Map.Entry<String, List<Object>> entry : param.entrySet()) {
            // Keys are field names on the org itself, such as "id" or "enable", because "org." is
            // put in front of each one.
            filters.add(new QFilter("org." + entry.getKey(), QCP.in, entry.getValue()));
        }
        return QueryServiceHelper.query(BOS_ORG_STRUCTURE, ORG_FIELDS, filters.toArray(new QFilter[0]), "longnumber");
    }

    /**
     * 默认组织视图中的所有组织
     */
    public static DynamicObjectCollection getOrgLists() {
        // An empty map leaves only the view filter, so every org of the default view is returned.
        return queryOrgListByCondition(new HashMap<>(0));
    }

    /**
     * 有权限的组织
     *
     * @param onlyEnable 为true时只取启用的组织
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult hasPermOrgResult, boolean onlyEnable) {
        Map<String, List<Object>> param = new HashMap<>(2);
        // With permission on all orgs, no id filter is added.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            convertParam("id", hasPermOrgResult.getHasPermOrgs(), param);
        }
        if (onlyEnable) {
            param.put("enable", new ArrayList<>(Collections.singletonList(BooleanEnum.YES.getCode())));
        }
        return queryOrgListByCondition(param);
    }

    /**
     * 节点的所有下级节点id（不含节点本身），节点为空时返回空列表
     */
    public static List<String> getChildIdList(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node != null) {
            for (TreeNode child : getNodeList(node)) {
                // getNodeList puts the node itself first; this identity check keeps it out of the
                // result.
                if (child != node) {
                    ids.add(child.getId());
                }
            }
        }
        return ids;
    }

    /**
     * 节点及其所有下级节点
     */
    public static List<TreeNode> getNodeList(TreeNode node) {
        // Pre-order walk: the node first, then each child's whole subtree in child order. The node
        // must not be null, because its children are read without a check.
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                nodes.addAll(getNodeList(child));
            }
        }
        return nodes;
    }

    /**
     * 按上级id把节点列表组装成树，显示到树控件并缓存；上级不在列表中的节点挂在根节点下，
     * 只有一个这样的节点时它就是根节点
     *
     * @param rootVisible 是否显示根节点
     */
    public static void build(TreeView treeView, List<TreeNode> nodeList, IPageCache pageCache, boolean rootVisible) {
        // All ids are collected before the next pass, so whether a parent is in the list does not
        // depend on list order.
        Set<String> ids = new HashSet<>();
        for (TreeNode node : nodeList) {
            ids.add(node.getId());
        }
        Map<String, TreeNode> nodeMap = new HashMap<>(nodeList.size());
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodeList) {
            nodeMap.put(node.getId(), node);
            // A node is a top node when it has no parent id or its parent is not in the list.
            // Example: A (no parent), B (parent A), C (parent X, not listed) gives tops A and C,
            // so a synthetic root is created.
            if (node.getParentid() == null || !ids.contains(node.getParentid())) {
                tops.add(node);
            }
        }
        for (TreeNode node : nodeList) {
            TreeNode parent = node.getParentid() == null ? null : nodeMap.get(node.getParentid());
            // The second pass attaches each node to its listed parent. The identity check keeps a
            // node whose parent id equals its own id from becoming its own child.
            if (parent != null && parent != node) {
                parent.addChild(node);
            }
        }
        TreeNode root;
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            root = new TreeNode();
            root.setId(ROOT_ID);
            root.setText(ResManager.loadKDString("全部", "TreeUtils_0", "taxc-tctrc-common", new Object[0]));
            for (TreeNode top : tops) {
                top.setParentid(ROOT_ID);
                root.addChild(top);
            }
        }
        // The root's parent id is set to an empty string, whether the root is the single top node
        // or the synthetic root.
        root.setParentid("");
        root.setIsOpened(true);
        // Existing nodes are deleted first, so calling build again replaces the tree instead of
        // adding a second root.
        treeView.deleteAllNodes();
        treeView.setRootVisible(rootVisible);
        treeView.addNode(root);
        pageCache.put(TREE_CACHE + treeView.getKey(), JSON.toJSONString(root));
    }

    /**
     * 从缓存的树中取节点，未缓存或未找到时返回null
     */
    public static TreeNode getTreeNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode root = getRootNode(pageCache, treeView);
        return root == null ? null : root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /**
     * 缓存的树的根节点，未缓存时返回null
     */
    public static TreeNode getRootNode(IPageCache pageCache, TreeView treeView) {
        String json = pageCache.get(TREE_CACHE + treeView.getKey());
        // A null or empty cache gives null. Otherwise each call parses a new copy, so changes to
        // the returned nodes do not reach the cache.
        return StringUtil.isEmpty(json) ? null : JSON.parseObject(json, TreeNode.class);
    }
}
