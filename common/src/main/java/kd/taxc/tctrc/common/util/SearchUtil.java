/*
 * Searches a tree view's nodes by text or by the number in the node data, then focuses and clicks
 * the match. Matches, the current position and the last search text are kept in the page cache.
 * Searching the same text again moves on to the next match and wraps around at the end, and any
 * other text rebuilds the match list.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树节点搜索
 */
public class SearchUtil {

    /**
     * These page cache keys hold the search state between requests.
     */
    private static final String RESULT_LIST = "_resultlist";

    private static final String RESULT_INDEX = "_resultindex";

    private static final String SEARCH_TEXT = "_searchtext";

    /**
     * 按名称或编码（节点数据中的number）查找树节点并定位、点击；同一文本再次搜索时定位下一个
     *
     * @param text     已转小写的搜索文本
     * @param onlyLeaf 为true时只查找末级节点
     */
    public static void searchMember(String text, boolean onlyLeaf, IFormView view, IPageCache pageCache, TreeView treeView, String treeKey) {
        List<String> resultList = SerializationUtils.fromJsonStringToList(pageCache.get(RESULT_LIST), String.class);
        int index = 0;
        // The text is compared exactly with the cached text, so the caller must pass it in the
        // same case every time.
        if (resultList != null && StringUtil.equals(text, pageCache.get(SEARCH_TEXT))) {
            // The cached index exists whenever the cached list does, because both are written
            // together below.
            index = Integer.parseInt(pageCache.get(RESULT_INDEX)) + 1;
        } else {
            resultList = new ArrayList<>();
            TreeNode root = TreeUtils.getRootNode(pageCache, treeView);
            if (root != null) {
                for (TreeNode node : TreeUtils.getNodeList(root)) {
                    // A node with a null or empty child list counts as a leaf.
                    boolean isLeaf = node.getChildren() == null || node.getChildren().isEmpty();
                    if ((!onlyLeaf || isLeaf) && isMatch(node, text)) {
                        resultList.add(node.getId());
                    }
                }
            }
        }
        if (resultList.isEmpty()) {
            // Clearing the list makes the next search rebuild it, even for the same text.
            pageCache.put(RESULT_LIST, null);
            view.showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "SearchUtil_0", "taxc-tctrc-common", new Object[0]));
            return;
        }
        // The index wraps around. With 3 matches, the fourth search of the same text goes back to
        // index 0.
        index = index % resultList.size();
        pageCache.put(RESULT_LIST, SerializationUtils.toJsonString(resultList));
        pageCache.put(RESULT_INDEX, String.valueOf(index));
        pageCache.put(SEARCH_TEXT, text);
        TreeNode node = TreeUtils.getTreeNode(pageCache, treeView, resultList.get(index));
        treeView.focusNode(node);
        treeView.showNode(node.getId());
        // The node's parent ID is passed so the click is delivered the same way as a user's click.
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    private static boolean isMatch(TreeNode node, String text) {
        // Only the node text is lowercased, so the text passed in must already be lowercase.
        if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
            return true;
        }
        Object data = node.getData();
        // Nodes whose data is not a map can only match on their text.
        Object number = data instanceof Map ? ((Map<?, ?>) data).get("number") : null;
        return number != null && String.valueOf(number).toLowerCase().contains(text);
    }
}
