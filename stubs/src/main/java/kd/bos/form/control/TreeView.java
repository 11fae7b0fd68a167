// Stand-in for the host platform's tree view: its root node and nodes, kept in the control's state,
// and the runner command "tree KEY NODEID" as a user's click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.stub.Commandable;

public class TreeView extends Control implements Commandable {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private TreeNode root;
    private final List<TreeNode> nodes = new ArrayList<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void setRootVisible(boolean visible) {
        state.put("rootVisible", visible);
    }

    public void addNode(TreeNode node) {
        if (root == null && nodes.isEmpty() && (node.getParentid() == null || node.getParentid().isEmpty())) {
            root = node;
        } else {
            nodes.add(node);
        }
        show();
    }

    public void deleteAllNodes() {
        root = null;
        nodes.clear();
        show();
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
        state.put("focus", focusNodeId);
    }

    public void showNode(String nodeId) {
        state.put("shown", nodeId);
    }

    /** A node of the tree by id, searched from the root and the added nodes. */
    public TreeNode getTreeNode(String nodeId) {
        TreeNode found = root == null ? null : root.getTreeNode(nodeId);
        for (int i = 0; found == null && i < nodes.size(); i++) {
            found = nodes.get(i).getTreeNode(nodeId);
        }
        return found;
    }

    private void show() {
        List<Object> all = new ArrayList<>();
        if (root != null) {
            all.add(root);
        }
        all.addAll(nodes);
        state.put("nodes", all.toString());
    }

    /** A user's click on a node: "tree KEY NODEID". */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    public void command(String cmd, List<String> args) {
        TreeNode node = getTreeNode(args.get(0));
        treeNodeClick(node == null ? null : node.getParentid(), args.get(0));
    }
}
