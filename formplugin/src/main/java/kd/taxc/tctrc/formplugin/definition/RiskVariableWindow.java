/*
 * Drives a selection dialog where the user picks either an element group or a numeric risk
 * definition as a variable, then stores that choice as a variable-info record and hands its number
 * back to the opening form. A list box switches between the two sources; each switch rebuilds one
 * shared tree and shows only the entry grid that matches. Clicking a tree node reloads that grid
 * with the records behind the node, and a list row click caches the chosen record's number, name
 * and JSON. Save reads the current grid row, builds a variable number from its name and time
 * offset, updates or creates the record with that number, returns the number and closes. State
 * moves between these events through the page cache, chiefly the current list box item, which each
 * later step checks to decide which source it works on.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.SearchUtil;
import kd.taxc.tctrc.common.util.TreeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Form plugin that listens to tree node clicks, list row clicks and list box clicks on the dialog,
 * and to the cancel and save buttons registered in initialize.
 */
public class RiskVariableWindow extends AbstractFormPlugin implements TreeNodeClickListener, ListRowClickListener,
        ListboxClickListener {
    /**
     * Page cache key holding which list box item is active; refreshTreeList, treeNodeClick,
     * listRowClick and the save path all branch on its value, and an empty value is treated as the
     * element item.
     */
    private static final String CURRENT_ITEM_ID = "currentItemId";
    /**
     * List box item id and cache value meaning the tree and grid show element groups.
     */
    private static final String ITEM_ELEMENT_TYPE = "itemElementType";
    /**
     * List box item id and cache value meaning the tree and grid show risk definitions.
     */
    private static final String ITEM_RISK_TYPE = "itemRiskType";
    /**
     * Entry grid for element groups; only one of the two grids is visible at a time.
     */
    private static final String ELEMENT_ENTRY_ENTITY = "elemententryentity";
    private static final String RISK_ENTRY_ENTITY = "riskentryentity";

    // 元素层级树
    private static String TYPE_TREE = "treeviewap";

    /**
     * Page cache key under which treeNodeClick stores the id of the last clicked node.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";

    private static final String BILL_LIST_ELEMENT = "billlistap";
    private static final String BILL_LIST_RISK = "riskbilllist";
    private static final String VAR_NAME = "VAR_NAME";
    private static final String VARIABLE_NUMBER = "variablenumber";

    @Override
    public void initialize() {
        // The tree control is shared by both sources, so one listener serves element and risk
        // clicks alike.
        TreeView tree = this.getView().getControl(TYPE_TREE);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners("concel", "save");
    }

    @Override
    public void registerListener(EventObject e) {
        // Switching the list box item is what changes the source; see listboxClick.
        Listbox listboxap = this.getControl("listboxap");
        listboxap.addListboxClickListener(this);

        Search search = this.getControl("entitysearchap");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView = this.getControl(TYPE_TREE);
        // Search runs on Enter against the tree currently built, whichever source it holds.
        search.addEnterListener(event -> {
            // Text of only spaces passes this check and is then searched as an empty string after
            // trimming.
            if (StringUtils.isNotEmpty(event.getText())) {
                SearchUtil.searchMember(event.getText().toLowerCase().trim(), false, view, pageCache, treeView,
                        TYPE_TREE);
            } else {
                // Clearing the cached search result list before the tip, so a later search does
                // not continue from stale results.
                this.getPageCache().put("_resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入“编号或名称”后按回车键。", "RiskVariableWindow_0",
                        "taxc-tctrc-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run before refreshTreeList because it seeds the active item with the element item,
        // which decides which tree is built.
        this.initListBoxItems();

        this.getView().setVisible(Boolean.TRUE, new String[]{ELEMENT_ENTRY_ENTITY});
        this.getView().setVisible(Boolean.FALSE, new String[]{RISK_ENTRY_ENTITY});

        this.refreshTreeList();
    }


    /**
     * 初始化选项
     */
    public void initListBoxItems() {
        // Adds the two source items and makes the element item active; it does not change
        // visibility or the tree itself.
        final Listbox listboxap = this.getControl("listboxap");

        final ArrayList<ListboxItem> items = new ArrayList<ListboxItem>();
        items.add(new ListboxItem(ITEM_ELEMENT_TYPE, ResManager.loadKDString("元素", "RiskVariableWindow_2",
                "taxc-tctrc-formplugin", new Object[0])));
        items.add(new ListboxItem(ITEM_RISK_TYPE, ResManager.loadKDString("风险", "RiskVariableWindow_3",
                "taxc-tctrc-formplugin", new Object[0])));
        listboxap.addItems(items);

        this.getPageCache().put(CURRENT_ITEM_ID, ITEM_ELEMENT_TYPE);
    }

    /**
     * 分组选择事件
     */
    public void listboxClick(final ListboxEvent evt) {

        //设置当前选项值，供下面的树加载逻辑使用
        String itemId = evt.getItemId();
        // Stored before the refresh because refreshTreeList reads the item back from the cache
        // rather than taking it as an argument.
        this.getPageCache().put(CURRENT_ITEM_ID, itemId);

        refreshTreeList();
    }

    /**
     * 刷新树单据列表
     */
    public void refreshTreeList() {
        // Rebuilds the tree and toggles grid visibility for the active item; an item id matching
        // neither constant leaves everything unchanged.
        String itemId = this.getPageCache().get(CURRENT_ITEM_ID);

        if (StringUtils.isEmpty(itemId)) {
            itemId = ITEM_ELEMENT_TYPE;
        }

        // The element branch shows the element grid and hides the risk grid, and the risk branch
        // does the reverse, so exactly one grid is visible after a known item.
        if (ITEM_ELEMENT_TYPE.equals(itemId)) {
            this.loadTree();
            this.getView().setVisible(Boolean.TRUE, new String[]{ELEMENT_ENTRY_ENTITY});
            this.getView().setVisible(Boolean.FALSE, new String[]{RISK_ENTRY_ENTITY});
        } else if (ITEM_RISK_TYPE.equals(itemId)) {
            this.loadRiskTree();
            this.getView().setVisible(Boolean.FALSE, new String[]{ELEMENT_ENTRY_ENTITY});
            this.getView().setVisible(Boolean.TRUE, new String[]{RISK_ENTRY_ENTITY});
        }
    }


    /**
     * 加载元素树形节点
     */
    public void loadTree() {
        // Builds a tree with element types as roots under parent "0" and enabled element groups
        // that may act as variables hanging under the type or group named in their "group" field.
        List<TreeNode> nodeList = new ArrayList<>();
        //元素类型
        DynamicObjectCollection elementTypes = QueryServiceHelper.query("tdm_element_type", "id,name", null);
        // A null or empty type result simply adds no roots.
        if (elementTypes != null && !elementTypes.isEmpty()) {
            for (DynamicObject entry : elementTypes) {
                TreeNode node = new TreeNode();
                String id = entry.getString("id");
                String name = entry.getString("name");
                node.setId(id);
                node.setText(name);
                node.setParentid("0");
                nodeList.add(node);
            }

        }
        // Both filters compare to "1", so only groups flagged as variables and enabled become
        // nodes.
        List<QFilter> qFilters = new ArrayList<>();
        QFilter variableFilter = new QFilter("isvariable", QCP.equals, "1");
        qFilters.add(variableFilter);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        qFilters.add(enableFilter);
        DynamicObjectCollection collection = QueryServiceHelper.query("tdm_element_group", "id,number,name,group",
                qFilters.toArray(new QFilter[0]));
        TreeView treeView = this.getView().getControl(TYPE_TREE);
        // The old nodes are removed before the build; when no group matches, build is never
        // called, so the tree stays empty even if types were found.
        treeView.deleteAllNodes();
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject entry : collection) {
                String id = entry.getString("id");
                String name = entry.getString("name");
                String number = entry.getString("number");
                String parentid = entry.getString("group");
                TreeNode node = new TreeNode();
                node.setId(id);
                // Label shows name and number, e.g. name "Income" with number "E01" displays as
                // "Income(E01)"; the bare number is also kept in the node data.
                node.setText(name + "(" + number + ")");
                node.setParentid(parentid);
                Map<String, String> data = new HashMap<>();
                data.put("number", number);
                node.setData(data);
                nodeList.add(node);
            }
        // TreeUtils.build receives the page cache, and treeNodeClick later looks nodes up through
        // that same cache.
        TreeUtils.build(treeView, nodeList, this.getPageCache(), true);

        }
    }

    /**
     * 加载风险树形节点
     */
    public void loadRiskTree() {
        // Builds a tree with one fixed root from loadRiskTypeNode and the matching risk
        // definitions beneath it.
        List<TreeNode> nodeList = new ArrayList<>();
        // 风险分类节点
        loadRiskTypeNode(nodeList);
        //只取启用的、数值类型且可作为变量的风险定义
        List<QFilter> qFilters = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        qFilters.add(enableFilter);
        // Restricting risktype to the numeric key means every definition below gets that same
        // value as its parent id.
        QFilter riskTypeFilter = new QFilter("risktype", QCP.equals, RiskTypeEnum.NUMBER.getKey());
        qFilters.add(riskTypeFilter);
        QFilter variableFilter = new QFilter("isvariable", QCP.equals, "1");
        qFilters.add(variableFilter);

        // The opening form may pass a "caltype" custom parameter; only then are definitions
        // limited to those whose caltype is greater than or equal to it.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (EmptyCheckUtils.isNotEmpty(customParams) && EmptyCheckUtils.isNotEmpty(customParams.get("caltype"))) {
            QFilter calTypeFilter = new QFilter("caltype", QCP.large_equals, customParams.get("caltype"));
            qFilters.add(calTypeFilter);
        }
        DynamicObjectCollection riskDefinition = QueryServiceHelper.query("tctrc_risk_definition",
                "id,number,name,enable,risktype", qFilters.toArray(new QFilter[0]));
        TreeView treeView = this.getView().getControl(TYPE_TREE);
        // Same order as the element tree: clear first, and with no matching definitions the tree
        // remains empty, fixed root included.
        treeView.deleteAllNodes();
        if (CollectionUtils.isNotEmpty(riskDefinition)) {
            for (DynamicObject entry : riskDefinition) {
                String id = entry.getString("id");
                String name = entry.getString("name");
                String number = entry.getString("number");
                // The parent id comes from the risktype field, so nesting under the root depends
                // on that value matching a node id in the list.
                String parentid = entry.getString("risktype");
                TreeNode node = new TreeNode();
                node.setId(id);
                node.setText(name + "(" + number + ")");
                node.setParentid(parentid);
                Map<String, String> data = new HashMap<>();
                data.put("number", number);
                node.setData(data);
                nodeList.add(node);
            }
            TreeUtils.build(treeView, nodeList, this.getPageCache(), true);

        }
    }

    /**
     * 加载风险类型节点
     *
     * @param nodeList
     */
    public void loadRiskTypeNode(List<TreeNode> nodeList) {

        // Adds the single root for numeric indicators with id "1" and parent "0" to the list
        // passed in; it does not touch the tree control.
        TreeNode riskTypeNode = new TreeNode();

        riskTypeNode.setId("1");
        riskTypeNode.setText(ResManager.loadKDString("数值指标", "RiskVariableWindow_4",
                "taxc-tctrc-formplugin", new Object[0]));
        riskTypeNode.setParentid("0");
        nodeList.add(riskTypeNode);
    }

    /**
     * 树节点点击事件
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // The node id is cached first so it is kept even when the node cannot be found below.
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();

        pageCache.put(CURRENT_NODE, nodeId);

        TreeView treeView = this.getControl(TYPE_TREE);
        // Looks the node up through the page cache that TreeUtils.build filled; a missing node
        // ends the click with the grids unchanged.
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        if (treeNode == null) {
            return;
        }
        // Each node returned by TreeUtils.getNodeList for the clicked node contributes its id to
        // the grid reload.
        List<TreeNode> childNodesList = TreeUtils.getNodeList(treeNode);
        List<Long> idList = new ArrayList<>(childNodesList.size());
        for (TreeNode node : childNodesList) {
            // Node ids must be numeric strings; a non-numeric id makes Long.parseLong throw
            // NumberFormatException.
            idList.add(Long.parseLong(node.getId()));
        }

        // The active item decides whether the ids are loaded as element groups or as risk
        // definitions.
        String itemId = this.getPageCache().get(CURRENT_ITEM_ID);
        if (ITEM_ELEMENT_TYPE.equals(itemId)) {
            refreshElementEntryEntity(idList);
        } else if (ITEM_RISK_TYPE.equals(itemId)) {
            refreshRiskEntryEntity(idList);
        }
    }

    public void refreshElementEntryEntity(final List<Long> idList) {
        // The grid is emptied before loading, so a null or empty load leaves no rows from the
        // previous click.
        this.getModel().deleteEntryData(ELEMENT_ENTRY_ENTITY);

        final MainEntityType mainEntityType = EntityMetadataCache
                .getDataEntityType("tdm_element_group");
        // Loads full element group records by id; ids that match no record produce no row.
        DynamicObject[] elements = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
        if (elements == null) {
            return;
        }

        if (elements.length > 0) {
            // Creates all rows in one call, then fills them by a running index, so row 0 holds the
            // first loaded record, row 1 the second, and so on.
            this.getModel().batchCreateNewEntryRow(ELEMENT_ENTRY_ENTITY, elements.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : elements) {
                this.getModel().setValue("elementnumber", dynamicObject.get("number"), rowIndex);
                this.getModel().setValue("elementname", dynamicObject.get("name"), rowIndex);
                this.getModel().setValue("timedeviationcount", dynamicObject.get("timedeviationcount"), rowIndex);
                this.getModel().setValue("timedeviationtype", dynamicObject.get("timedeviationtype"), rowIndex);
                this.getModel().setValue("risktimedeviationtype", dynamicObject.get("risktimedeviationtype"), rowIndex);
                this.getModel().setValue("timedeviationdirection", dynamicObject.get("timedeviationdirection"),
                        rowIndex);
                rowIndex++;
            }
        }
    }

    public void refreshRiskEntryEntity(final List<Long> idList) {
        // Same clear-then-fill order as refreshElementEntryEntity, for the risk grid.
        this.getModel().deleteEntryData(RISK_ENTRY_ENTITY);

        final MainEntityType mainEntityType = EntityMetadataCache
                .getDataEntityType("tctrc_risk_definition");
        DynamicObject[] riskDefineDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
        if (riskDefineDynamicObjects == null) {
            return;
        }
        if (riskDefineDynamicObjects.length > 0) {
            this.getModel().batchCreateNewEntryRow(RISK_ENTRY_ENTITY, riskDefineDynamicObjects.length);
            int rowIndex = 0;
            for (final DynamicObject dynamicObject : riskDefineDynamicObjects) {
                this.getModel().setValue("risknumber", dynamicObject.get("number"), rowIndex);
                this.getModel().setValue("riskname", dynamicObject.get("name"), rowIndex);
                // The caltype column gets the display text TimeDeviatedEnum maps from the stored
                // caltype code, not the code itself.
                this.getModel().setValue("caltype",
                        TimeDeviatedEnum.getMsgByDeviatedType(dynamicObject.getString("caltype")), rowIndex);
                rowIndex++;
            }
        }

    }

    /**
     * 单据列表行点击事件
     */
    public void listRowClick(ListRowClickEvent evt) {

        // Only a single selected row is accepted; zero selected rows does nothing at all.
        ListSelectedRowCollection selectedRowCollection = evt.getListSelectedRowCollection();
        if (selectedRowCollection.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一个变量。", "RiskVariableWindow_1",
                            "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        if (selectedRowCollection.size() == 1) {
            ListSelectedRow selectedRow = selectedRowCollection.get(0);
            if (selectedRow != null) {
                Object id = selectedRow.getPrimaryKeyValue();
                // The key is cached as text under "elementId" for both sources, before branching
                // on the active item.
                this.getPageCache().put("elementId", String.valueOf(id));

                String itemId = this.getPageCache().get(CURRENT_ITEM_ID);
                if (ITEM_ELEMENT_TYPE.equals(itemId)) {
                    refreshElementVariable(id);
                } else if (ITEM_RISK_TYPE.equals(itemId)) {
                    refreshRiskVariable(id);
                }
            }
        }
    }

    public void refreshElementVariable(Object id) {
        // Queries one element group by id and copies its name to the label, several fields to the
        // cache and the time offset fields to the model.
        final QFilter idFilter = new QFilter("id", QCP.equals, id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tdm_element_group",
                "id,number,name,bottom,json_tag,timedeviationtype,timedeviationdirection,timedeviationcount,timedeviation", new QFilter[]{idFilter});
        if (dynamicObject != null) {
            String elementNumber = dynamicObject.getString("number");
            String elementName = dynamicObject.getString("name");
            String timeDeviationType = dynamicObject.getString("timedeviationtype");
            String timeDeviationDirection = dynamicObject.getString("timedeviationdirection");
            // getInt is used here, so the count reaches the model as an integer.
            int timeDeviationCount = dynamicObject.getInt("timedeviationcount");
            String isBottom = dynamicObject.getString("bottom");
            String json = dynamicObject.getString("json_tag");
            Label label = this.getView().getControl("selectedname");
            label.setText(elementName);

            // These cache entries are read later; saveVariable takes "json" from the cache when it
            // saves.
            this.getPageCache().put("selectednumber", elementNumber);
            this.getPageCache().put("selectedname", elementName);
            this.getPageCache().put("bottom", isBottom);
            this.getPageCache().put("json", json);

            // Set without a row index, unlike the per-row values written by
            // refreshElementEntryEntity.
            this.getModel().setValue("timedeviationtype", timeDeviationType);
            this.getModel().setValue("timedeviationdirection", timeDeviationDirection);
            this.getModel().setValue("timedeviationcount", timeDeviationCount);
        }
    }

    /**
     * Queries one enabled risk definition by id and updates the label and cached number, name and
     * JSON; no time offset fields are set here.
     */
    public void refreshRiskVariable(Object id) {
        final QFilter idFilter = new QFilter("id", QCP.equals, id);
        final QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(idFilter);
        filterList.add(enableFilter);
        // toArray with a one-slot array still returns both filters, as the list holds two.
        DynamicObject riskDefinition = QueryServiceHelper.queryOne("tctrc_risk_definition",
                "id,number,name,enable,risktype,json", filterList.toArray(new QFilter[1]));
        if (riskDefinition != null) {
            String riskNumber = riskDefinition.getString("number");
            String riskName = riskDefinition.getString("name");
            String expression = riskDefinition.getString("json");
            Label label = this.getView().getControl("selectedname");
            label.setText(riskName);

            this.getPageCache().put("selectednumber", riskNumber);
            this.getPageCache().put("selectedname", riskName);
            this.getPageCache().put("json", expression);

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Handles the two buttons registered in initialize; any other source key is ignored.
        Control source = (Control) evt.getSource();
        final String sourceKey = source.getKey();
        if ("concel".equals(sourceKey)) {
            this.getView().close();
        } else if ("save".equals(sourceKey)) {
            final FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            final Map<String, Object> customParams = formShowParameter.getCustomParams();

            // These values come from the opening form's custom parameters; orderNo is cast to
            // Integer and riskNumber to String, so other types there throw ClassCastException.
            Object rowId = customParams.get("rowId");
            Integer orderNo = (Integer) customParams.get("orderNo");
            final String fatherRiskNumber = (String) customParams.get("riskNumber");

            String itemId = this.getPageCache().get(CURRENT_ITEM_ID);
            // Same default as refreshTreeList, so save works on the element grid if no item was
            // ever stored.
            if (StringUtils.isEmpty(itemId)) {
                itemId = ITEM_ELEMENT_TYPE;
            }

            saveVariable(fatherRiskNumber, rowId, orderNo, itemId);
        }

    }

    /**
     * Builds a variable number from the selected grid row, saves a tctrc_variable_info record
     * under that number and sends the number back to the parent form before closing.
     */
    public void saveVariable(String fatherRiskNumber, Object rowId, Integer orderNo, String itemId) {
        String entryEntityName = null;
        String nameField = null;
        String numberField = null;

        // Picks the grid and its name and number columns for the active item, so the row read
        // below comes from the grid the user sees.
        if (ITEM_ELEMENT_TYPE.equals(itemId)) {
            entryEntityName = "elemententryentity";
            nameField = "elementname";
            numberField = "elementnumber";
        } else if (ITEM_RISK_TYPE.equals(itemId)) {
            entryEntityName = "riskentryentity";
            nameField = "riskname";
            numberField = "risknumber";
        }

        // Uses the grid's current row, not the row cached by listRowClick, as the selection to
        // save.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntityName);
        final String selectedName = (String) this.getModel().getValue(nameField, row);
        final String selectedNumber = (String) this.getModel().getValue(numberField, row);

        // An empty number means no usable row is current; the message is shown and nothing is
        // saved.
        if (EmptyCheckUtils.isEmpty(selectedNumber)) {
            this.getView().showMessage(ResManager.loadKDString("没有选中行", "RiskVariableWindow_14",
                    "taxc-tctrc-formplugin", new Object[0]));
            return;
        }

        String timeDeviationType = (String) this.getModel().getValue("timedeviationtype", row);
        String timeDeviationDirection = (String) this.getModel().getValue("timedeviationdirection", row);
        // The count is read and cast as a String here, unlike the int stored by
        // refreshElementVariable.
        String timeDeviationCount = (String) this.getModel().getValue("timedeviationcount", row);
        // NumberUtils.toInt gives 0 when the text is null or not a number, so a missing count
        // becomes no offset.
        int deviationCount = NumberUtils.toInt(timeDeviationCount);
        // Both the description and the month offset are derived from the same direction, count and
        // type.
        String timeDeviation = TimeDeviatedEnum.getDeviatedDesc(timeDeviationDirection, deviationCount,
                timeDeviationType);
        // The month offset is computed from the direction, count and type.
        Integer deviatedMonth = TimeDeviatedEnum.getDeviatedMonth(timeDeviationDirection, deviationCount,
                timeDeviationType);

        String variableNumber = null;
        // For elements the month in the number is the offset with its sign flipped, e.g. name
        // "Income" with a deviated month of -3 gives "Income_元素_3个月".
        if (ITEM_ELEMENT_TYPE.equals(itemId)) {
            variableNumber = String.format(ResManager.loadKDString("%1$s_元素_%2$s个月", "RiskVariableWindow_9",
                    "taxc-tctrc-formplugin", new Object[0]), selectedName, deviatedMonth * -1);
        } else if (ITEM_RISK_TYPE.equals(itemId)) {
            // Risk variables always save with count "0", the no-offset description and a number
            // ending in "_0个月", whatever offset fields the row held.
            timeDeviationCount = "0";
            timeDeviation = ResManager.loadKDString("不偏移", "RiskVariableWindow_11",
                    "taxc-tctrc-formplugin", new Object[0]);
            variableNumber = String.format(ResManager.loadKDString("%s_风险_0个月", "RiskVariableWindow_12",
                    "taxc-tctrc-formplugin", new Object[0]), selectedName);
        }

        // The variable number is the lookup key, so saving the same name and offset again updates
        // the existing record instead of adding one.
        final QFilter numberFilter = new QFilter("number", QCP.equals, variableNumber);

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctrc_variable_info",
                "id,name,number,risknumber,selectednumber,rowid,orderno,bottom,json,timedeviationcount,"
                        + "timedeviationtype,timedeviationdirection,timedeviation",
                new QFilter[]{numberFilter});

        // No record with that number exists yet, so a new one is created with the same fields set
        // below.
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctrc_variable_info");
        }

        // 行号
        dynamicObject.set("rowid", rowId);
        // 序号
        dynamicObject.set("orderno", orderNo);
        // 风险编号
        dynamicObject.set("risknumber", fatherRiskNumber);
        // 选中编号
        dynamicObject.set("selectednumber", selectedNumber);
        dynamicObject.set("timedeviationtype", timeDeviationType);

        dynamicObject.set("timedeviationdirection", timeDeviationDirection);
        dynamicObject.set("timedeviationcount", timeDeviationCount);
        dynamicObject.set("timedeviation", timeDeviation);

        // JSON comes from the page cache filled by the last list row click, not from the grid row
        // read above.
        dynamicObject.set("json", this.getPageCache().get("json"));

        //编号
        dynamicObject.set("number", variableNumber);

        DynamicObject[] dynamicObjects = new DynamicObject[]{dynamicObject};

        // SaveServiceHelper.save persists the one record, which is either newly created or the one
        // found by number.
        Object[] objects = SaveServiceHelper.save(dynamicObjects);

        DynamicObject finshedRiskObj = (DynamicObject) objects[0];

        Map<String, Object> returnData = new HashMap<>();

        // The parent form receives only the variable number, under the "variablenumber" key.
        returnData.put("variablenumber", variableNumber);
        // Data is returned before close so the parent has it when the dialog closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }
}
