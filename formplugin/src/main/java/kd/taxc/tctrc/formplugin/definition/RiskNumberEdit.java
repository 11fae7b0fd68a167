/*
 * Drives the edit form of a risk definition. It has an expression editor that keeps two parallel
 * texts, one with element numbers (json) and one with element names (jsonname). It also has a side
 * list of deviation groups that share one entry grid. Each group's header (organizations, name,
 * benchmarking method and value) and its grid rows live in the page cache as JSON, and switching
 * groups saves the visible grid under the current id before loading the next group's rows. On
 * load, saved entry rows are regrouped by itemid; on save, every group is validated in list order,
 * and its rows are tagged with group fields and written back into the grid as one flat list. A
 * cached list of all chosen organizations lets the organization picker hide organizations already
 * taken by other groups.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.task.helper.TdmEleCheckPlanHelper;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.OrgUtils;
import kd.taxc.tctrc.common.util.PermissionUtils;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.common.util.TreeUtils;

/**
 * @Description 编辑界面插件
 */
public class RiskNumberEdit extends AbstractRiskDefPlugin implements TreeNodeClickListener, ListboxClickListener {

    /**
     * Control key of the element tree; also passed to FormulaEditHelper as the source key when a
     * tree node or a picked element is inserted.
     */
    private static final String TREE = "treeviewap";
    /**
     * Form id of the variable dialog, and the action id that closedCallBack matches to route the
     * dialog result to dealVariableExplain.
     */
    private static final String VARIABLE_WINDOW = "tctrc_variable_window";
    //表达式文本
    private static final String Key_ExpressionText = "json";
    //表达式文本名称
    private static final String Key_ExpressionTextName = "jsonname";
    //关闭
    private static final String IS_CLOSE = "2";
    /**
     * Page-cache flag set to "1" once the expression holds at least one known element;
     * checkEntryEntityAndSet cancels the save while it is absent, and the CLR button removes it.
     */
    private static final String HAS_SELECT_ELE_KEY = "hasselectele";
    //listbox最大排号
    private static final String LISTBOX_MAX_ID = "listboxmaxid";
    // 当前listbox排号
    private static final String CURRENT_LISTBOX_INDEX = "currentrowindex";
    // 组织
    private static final String ORGS = "orgs";
    // 对标方式
    private static final String BENCH_MARKING = "benchmarking";
    // 对标值
    private static final String BM_VALUE = "bmvalue";
    // 对标方式
    private static final String BENCH_MARKING_1 = "benchmarking1";
    // 对标值
    private static final String BM_VALUE_1 = "bmvalue1";
    // 组织
    private static final String ORGS_1 = "orgs1";
    // item
    private static final String item_id = "itemid";
    // 总组织
    private static final String ORGS_BY_ALL = "orgsbyall";
    // 添加偏差
    private static final String ADD_PIANCHA_MENU = "addpianchamenu";
    // 刪除偏差
    private static final String DEL_PIANCHA_MENU = "delpianchamenu";
    // 选择组织
    private static final String SELECT_ORG_BTN = "selectorgbtn";
    // 查看已选组织
    private static final String VIEW_SELECT_ORG_BTN = "viewselectorgbtn";
    // 所有偏差
    private static final String ALL_LISTBOX_ITEMS = "alllistboxitems";
    // 默认组织
    private static final String DEFAULT_LISTBOX_ORG_ID = "-10241024";
    // 偏差名称
    private static final String PIANCHA_NAME = "pianchaname";
    // 偏差名称
    private static final String PIANCHA_NAME_1 = "pianchaname1";
    /**
     * Entry field holding the id of the deviation group a saved row belongs to; it has the same
     * field name as item_id.
     */
    private static final String PIANCHA_ITEM_ID = "itemid";
    private static final String PIANCHA_INDEX = "pianchaname1";
    // 存储头部信息
    private static final String PIANCHA_INFO = "pianchainfo";
    /**
     * Form id of the organization picker list, also the close-callback action id that routes the
     * picked rows back into the ORGS field.
     */
    private static final String RISK_ASSIGN_ORG = "tctrc_risk_assign_org";

    /**
     * 显示对应运算符号字符串内容
     */
    private final static Map<String, String> operationCharacter = new HashMap<String, String>() {

        private static final long serialVersionUID = -6264470238648123248L;
        {
            // Keys double as control keys of the operator buttons: initialize registers a click
            // listener on each, and click sends any Button whose key is here to operation with the
            // mapped symbol.
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("lessequal", "<=");
            put("leftparentheses", "(");
            put("greater", ">");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("rightparentheses", ")");
            put("abs", "abs(");
            put("clr", "CLR");
            put("constant", "constant");
        }
    };
    /**
     * 表达式中可识别的运算符号
     */
    private final static Map<String, String> operationCharacterSymbol = new HashMap<String, String>() {

        private static final long serialVersionUID = -6264470238648123248L;
        {
            // Tokens treated as operators when the number text is turned back into names;
            // transformNumberToName copies each such token without a database lookup.
            put("+", "+");
            put("-", "-");
            put("*", "*");
            put("/", "/");
            put("=", "=");
            put("<", "<");
            put("<=", "<=");
            put("(", "(");
            put(">", ">");
            put(">=", ">=");
            put("<>", "<>");
            put(")", ")");
            put("and", "and");
            put("IN", "IN");
            put("NOTIN", "NOTIN");
            put("NOT", "NOT");
            put("LIKE", "LIKE");
            put("NOT LIKE", "NOT LIKE");
            put("or", "or");
            put("abs(", "abs(");
            put("CLR", "CLR");
        }
    };

    /**
     * Form id of the constant dialog and the action id its close callback is matched on.
     */
    private static final String EXPRESS_CONSTANT = "tctrc_risk_def_constant";
    /**
     * Action id of the element picker opened by showSelectEle.
     */
    private static final String ELEMENT_SELECT = "selectelement";
    // 侧边栏
    private static final String LISTBOX_AP = "listboxap";
    // 侧边栏-偏差菜单
    private static final String LISTBOX_BY_PIANCHA = "listboxap1";
    // 插入变量按钮
    private static final String ADD_VARIABLE_BTN = "addvariable";
    // entryentity
    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * Wires click and toolbar-item listeners for the expression's built-in controls and the
     * deviation buttons, both listboxes, and the F7 filter on the create-organization field;
     * operator buttons are wired separately in initialize.
     */
    @Override
    public void registerListener(EventObject e) {
        //表达式内部编辑控件注册，为点击事件添加监听，进行事件支撑。
        this.addClickListeners("flex_addlabel","vector_addlabel","label_addlabel", // 表达式下自带的组织机构，向量，标杆
                "elementpond", "riskscore",
                ADD_VARIABLE_BTN, ADD_PIANCHA_MENU, DEL_PIANCHA_MENU, SELECT_ORG_BTN, VIEW_SELECT_ORG_BTN);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap2", "advcontoolbarap3", // 表达式下自带的出现组织机构，向量，标杆的弹出菜单
                ADD_VARIABLE_BTN, ADD_PIANCHA_MENU, DEL_PIANCHA_MENU, SELECT_ORG_BTN, VIEW_SELECT_ORG_BTN);
        // Both listboxes report to listboxClick, which tells them apart by the source control's
        // key.
        Listbox listbox = this.getControl(LISTBOX_AP);
        listbox.addListboxClickListener(this);
        Listbox pianchaMenuListBox = this.getControl(LISTBOX_BY_PIANCHA);
        pianchaMenuListBox.addListboxClickListener(this);
        BasedataEdit org = this.getView().getControl("createorg");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }

    /**
     * Registers this plugin as click listener on every operator button, using the lower-cased map
     * key as the control key, so each key in operationCharacter must name a Button control on the
     * form.
     */
    @Override
    public void initialize() {
        //获取运算符号集合，加载运算符号的点击事件监听
        final Iterator<Map.Entry<String, String>> i = operationCharacter.entrySet().iterator();
        while (i.hasNext()) {
            final Map.Entry entry = i.next();
            final String key = entry.getKey().toString().toLowerCase();
            final Button btn = this.getControl(key);
            btn.addClickListener(this);
        }
    }

    /**
     * Fills tax types and the creating organization for a new record, then clears the dirty flag
     * so these defaults alone do not count as unsaved changes.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        this.setTaxTypeMulValue();
        this.setCreateOrgValue();
        this.getModel().setDataChanged(false);
    }

    /**
     * 侧边栏点击事件
     */
    public void listboxClick(final ListboxEvent listboxEvent) {
        // For the deviation listbox the item id is a group id; clicks from any other listbox go to
        // switchListBox in the parent plugin.
        final String key = listboxEvent.getItemId();
        String sourceKey = ((Listbox) listboxEvent.getSource()).getKey();
        if (sourceKey.equalsIgnoreCase(LISTBOX_BY_PIANCHA)) {
            initPianchaEntryentity(key);
        } else {
            switchListBox(key);
        }

    }

    /**
     * 初始化偏差
     */
    private void initPianchaEntryentity(String key) {
        // initPianchaMenuListBox and delPianchaMenu set isneedsave to NO before clicking an item,
        // because the grid then holds all saved rows or a deleted group's rows and must not be
        // stored under the current id; the flag is used once and removed.
        if (BooleanEnum.NO.getCode().equals(this.getPageCache().get("isneedsave"))) {
            this.getPageCache().remove("isneedsave");
        } else {
            // 保存列表
            this.saveCurrentListBox();
        }
        // The new id becomes current only after the old group is saved, because saveCurrentListBox
        // reads CURRENT_LISTBOX_INDEX to know where to store the grid.
        this.getPageCache().put(CURRENT_LISTBOX_INDEX, key);
        doInitPianchaEntryentity(key);
    }

    /**
     * Loads the header fields and then the grid rows cached for the group; a group with no cached
     * rows gets one blank row.
     */
    private void doInitPianchaEntryentity(String key) {
        Map<String, List<Map<String, Object>>> itemid2EntryentityMap = this.getItemId2EntryEntityMap();
        List<Map<String, Object>> pianchaEntryEntityList = itemid2EntryentityMap.get(key);
        this.initEWaiInfo(key);
        this.initEntryentityInfo(pianchaEntryEntityList);
    }

    /**
     * With no cached header every field is set to null. Group "0" is the default group, so its
     * organization buttons are hidden and its name cannot be edited.
     */
    private void initEWaiInfo(String key) {
        Map<String, String> map = this.getItemElseInfo(key);
        this.getModel().setValue(ORGS, map.get(ORGS));
        if ("0".equalsIgnoreCase(key)) {
            this.getView().setVisible(false, SELECT_ORG_BTN, VIEW_SELECT_ORG_BTN);
            this.getView().setEnable(false, PIANCHA_NAME);
        } else {
            this.getView().setVisible(true, SELECT_ORG_BTN, VIEW_SELECT_ORG_BTN);
            this.getView().setEnable(true, PIANCHA_NAME);
        }
        this.getModel().setValue(PIANCHA_NAME, map.get(PIANCHA_NAME));
        this.getModel().setValue(BENCH_MARKING, map.get(BENCH_MARKING));
        this.getModel().setValue(BM_VALUE, map.get(BM_VALUE));
    }

    private void initEntryentityInfo(List<Map<String, Object>> pianchaEntryEntityList) {
        // The grid is cleared first so rows of the previously shown group never remain next to
        // this group's rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (EmptyCheckUtils.isNotEmpty(pianchaEntryEntityList)) {
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, pianchaEntryEntityList.size());
            int rowIndex = 0;
            for (final Map<String, Object> rowMap : pianchaEntryEntityList) {// 赋值操作
                this.getModel().setValue("offset", rowMap.get("offset"), rowIndex);
                this.getModel().setValue("minborder", rowMap.get("minborder"), rowIndex);
                this.getModel().setValue("range", rowMap.get("range"), rowIndex);
                this.getModel().setValue("rangemax", rowMap.get("rangemax"), rowIndex);
                this.getModel().setValue("explain", rowMap.get("explain"), rowIndex);
                this.getModel().setValue("grade", rowMap.get("grade"), rowIndex);
                // rlevel是个DynamicObject，但在pageCache存储后被序列化成了个map，需要转下id，否则setValue报错
                Long levelid = rowMap.get("rlevel") == null ? null : Long.parseLong(((Map) rowMap.get("rlevel")).get("id").toString());
                this.getModel().setValue("rlevel", levelid, rowIndex);
                this.getModel().setValue("riskscore", rowMap.get("riskscore"), rowIndex);
                this.getModel().setValue("maxborder", rowMap.get("maxborder"), rowIndex);
                rowIndex++;
            }
        } else {
            this.getModel().createNewEntryRow(ENTRY_ENTITY);
        }
    }

    /**
     * 保存为偏差项赋值
     */
    private void saveCurrentListBox() {
        // Stores the visible header through saveItemInfo, then copies the nine fields of each grid
        // row into a plain map and puts the list under the current group id in PIANCHA_INFO,
        // replacing any earlier list for that id.
        String currentListboxIndex = this.getPageCache().get(CURRENT_LISTBOX_INDEX);
        this.saveItemInfo(currentListboxIndex);
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        List<Map<String, Object>> mapList = new ArrayList<>(dynamicObjects.size());
        Map<String, Object> map = new HashMap<>();
        for (final DynamicObject dynamicObject : dynamicObjects) {
            // A fresh map per row; reusing one map would make every list element point to the last
            // row.
            map = new HashMap<>();
            map.put("offset", dynamicObject.get("offset"));
            map.put("minborder", dynamicObject.get("minborder"));
            map.put("range", dynamicObject.get("range"));
            map.put("rangemax", dynamicObject.get("rangemax"));
            map.put("explain", dynamicObject.get("explain"));
            map.put("grade", dynamicObject.get("grade"));
            map.put("rlevel", dynamicObject.get("rlevel"));
            map.put("riskscore", dynamicObject.get("riskscore"));
            map.put("maxborder", dynamicObject.get("maxborder"));
            mapList.add(map);
        }
        Map<String, List<Map<String, Object>>> itemid2EntryentityMap = this.getItemId2EntryEntityMap();
        // Lists of other groups are read back from the cache JSON and written again unchanged.
        itemid2EntryentityMap.put(currentListboxIndex, mapList);
        this.getPageCache().put(PIANCHA_INFO, SerializationUtils.toJsonString(itemid2EntryentityMap));
    }

    private String getCurrentOrg() {
        return this.getValByKey(ORGS);
    }

    private String getValByKey(String key) {
        // Returns null for an empty value, otherwise its String.valueOf form, so the header map
        // always holds text.
        return EmptyCheckUtils.isEmpty(this.getView().getModel().getValue(key)) ? null : String.valueOf(this.getView().getModel().getValue(key));
    }

    private List<String> strToList(String str) {
        // Null or blank gives an empty mutable list; otherwise the text is split on commas without
        // trimming, so "1,2" gives ["1","2"].
        if (null == str || "".equals(str.trim())) {
            return new ArrayList<>();
        }
        return Arrays.stream(str.split(",")).collect(Collectors.toList());
    }

    private void saveItemInfo(String currentListboxIndex) {
        Map<String, String> map = new HashMap<>();
        Map<String, String> oldMap = this.getItemElseInfo(currentListboxIndex);
        String orgs = this.getCurrentOrg();
        map.put(ORGS, orgs);
        map.put(PIANCHA_NAME, this.getValByKey(PIANCHA_NAME));
        map.put(BENCH_MARKING, this.getValByKey(BENCH_MARKING));
        map.put(BM_VALUE, this.getValByKey(BM_VALUE));

        // 先从所有组织中移除之前的组织Id
        List<String> oldOrgs = this.strToList(oldMap.get(ORGS));
        // ORGS_BY_ALL is rebuilt by removing this group's previously cached organizations and
        // adding its current ones. Example: all "1,2,3", old "2,3", current "3,4" leaves "1", then
        // concatenation with distinct gives "1,3,4".
        List<String> oldAllOrgs = strToList(this.getPageCache().get(ORGS_BY_ALL));
        if (EmptyCheckUtils.isNotEmpty(oldAllOrgs) && EmptyCheckUtils.isNotEmpty(oldOrgs)) {
            oldAllOrgs.removeIf(v -> oldOrgs.contains(v));
        }
        // 添加新的组织
        List<String> currentOrgs = strToList(orgs);
        // When nothing of other groups remains, the result is just this group's own text, which
        // may be null.
        String lastOrgsByAll = EmptyCheckUtils.isNotEmpty(oldAllOrgs) ? Stream.concat(oldAllOrgs.stream(), currentOrgs.stream()).distinct().collect(Collectors.joining(",")) : orgs;
        this.getPageCache().put(ORGS_BY_ALL, lastOrgsByAll);
        // The header goes under pianchaewaixinxi_ plus the group id, the same key getItemElseInfo
        // reads.
        this.getPageCache().put(this.getItemInfoElseKey(currentListboxIndex), SerializationUtils.toJsonString(map));
    }

    /**
     * Removes the given organization ids from ORGS_BY_ALL so a deleted group's organizations can
     * be picked by other groups again; does nothing when the cached list is empty.
     */
    private void updateOrgsByDel(List<String> orgs) {
        if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(ORGS_BY_ALL))) {
            String lastOrgs = Arrays.stream(this.getPageCache().get(ORGS_BY_ALL).split(",")).filter(v -> !orgs.contains(v)).collect(Collectors.joining(","));
            this.getPageCache().put(ORGS_BY_ALL, lastOrgs);
        }
    }

    /**
     * Returns a new empty map when no header is cached, so callers can read it without null
     * checks; changes to it do not reach the cache.
     */
    private Map<String, String> getItemElseInfo(String itemID) {
        String key = this.getItemInfoElseKey(itemID);
        String json = this.getPageCache().get(key);
        if (EmptyCheckUtils.isEmpty(json)) {
            return new HashMap<>();
        }
        return (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
    }

    private String getItemInfoElseKey(String itemID) {
        return "pianchaewaixinxi_" + itemID;
    }

    /**
     * The JSON is read as a generic Map, so rows cached as DynamicObjects come back as nested
     * maps; this is why rlevel is restored through its "id" entry.
     */
    private Map<String, List<Map<String, Object>>> getItemId2EntryEntityMap() {
        String json = this.getPageCache().get(PIANCHA_INFO);
        if (EmptyCheckUtils.isEmpty(json)) {
            return new HashMap<>();
        } else {
            return (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(json, Map.class);
        }
    }

    /**
     * 根据表达式中的number转换为name
     *
     * @param json
     */
    private String transformNumberToName(String json) {
        // Rebuilds the name text from the number text token by token, splitting on single spaces.
        // Operators and empty tokens are copied; other tokens are matched against element groups
        // by number and replaced by the name; unmatched tokens such as constants are kept.
        // Example: "E1 + 5" with element E1 named Sales gives "Sales + 5 ", with a trailing space.
        if (StringUtils.isEmpty(json)) {
            return "";
        }
        String[] formula = json.split(" ");
        final List<QFilter> filters = new ArrayList<>();
        // Element groups whose enable is "0" are excluded; all candidates are loaded in one query
        // before the token loop.
        filters.add(new QFilter("enable", "!=", "0"));
        // A non-empty current id also excludes the element group row with that same id.
        final Object currentId = this.getModel().getValue("id");
        if (null != currentId && !"".equals(currentId.toString())) {
            filters.add(new QFilter("id", "!=", currentId));
        }
        StringBuilder nameStrBuilder = new StringBuilder();
        DynamicObjectCollection collection = QueryServiceHelper.query("tdm_element_group",
                "id,number,name",
                filters.toArray(new QFilter[1]));

        for (String content : formula) {
            if (StringUtils.isEmpty(content) || null != operationCharacterSymbol.get(content)) {
                nameStrBuilder.append(content).append(' ');
            } else {
                boolean isConstant = true;
                //交集的情况需要注意是否是一个数字
                for (DynamicObject dynamicObject : collection) {
                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    if (content.trim().equals(number)) {
                        nameStrBuilder.append(name).append(' ');
                        // Any matched element marks the expression as holding one, so loading a
                        // stored expression sets the flag that the save check requires.
                        this.getPageCache().put(HAS_SELECT_ELE_KEY, "1");
                        isConstant = false;
                        break;
                    }
                }
                // No element number matched, so the token is kept as written.
                if (isConstant) {
                    nameStrBuilder.append(content).append(' ');
                }
            }
        }
        return nameStrBuilder.toString();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        setVisibleRisk(this.getModel().getValue("caltype"));
        this.initListBox(); // 偏差样例
        this.initPianchaMenuListBox();
        final String json = (String) this.getModel().getValue(Key_ExpressionText);
        final String oldJsonName = (String) this.getModel().getValue(Key_ExpressionTextName);
        // The name text is regenerated from current element names, so an element renamed elsewhere
        // shows its new name here.
        final String jsonName = this.transformNumberToName(json);
        // 在操作插入指标编码指标名称为空，直接引用指标编码插入。
        if (!StringUtils.equals(jsonName, oldJsonName)) {
            this.getModel().setValue(Key_ExpressionTextName, jsonName);
        }
        // Resets the dirty flag because rebuilding the groups and the name text are not user
        // edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置偏差菜单
     */
    private void initPianchaMenuListBox() {
        // Builds the deviation listbox. A new record, or one without entry rows, that is not
        // opened as a copy gets only default group "0" with benchmarking "1" and value "0".
        // Otherwise saved rows are grouped by itemid, and each group's header is taken from its
        // first row. Both paths then reset the id counter and the current id, and click group "0"
        // with the save step suppressed.
        Listbox listbox = this.getControl(LISTBOX_BY_PIANCHA);
        listbox.addListboxClickListener(this);
        List<ListboxItem> listboxItemList = new ArrayList<>();
        Object id = this.getModel().getValue("id");
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        // 最大id
        int maxid = 0;
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A risksource of "copy" in the custom parameters sends the form to the grouping branch
        // even when id is empty or zero, so a copy keeps its groups.
        if (!StringUtils.equals("copy", (String) customParams.get("risksource"))
                && (EmptyCheckUtils.isEmpty(id) || 0 == Long.parseLong(String.valueOf(id))
                || EmptyCheckUtils.isEmpty(dynamicObjects))) {
            ListboxItem listboxItem = new ListboxItem();
            listboxItem.setId("0");
            listboxItem.setContent(ResManager.loadKDString("默认偏差", "RiskNumberEdit_5", "taxc-tctrc-formplugin", new Object[0]));
            listboxItemList.add(listboxItem);
            listbox.addItems(listboxItemList);
            this.getView().updateView(LISTBOX_BY_PIANCHA);
            Map<String, String> ewaiMap = new HashMap<>();
            ewaiMap.put(ORGS, null);
            ewaiMap.put(PIANCHA_NAME, ResManager.loadKDString("默认偏差", "RiskNumberEdit_5", "taxc-tctrc-formplugin", new Object[0]));
            ewaiMap.put(BENCH_MARKING, "1");
            ewaiMap.put(BM_VALUE, "0");
            this.getPageCache().put(this.getItemInfoElseKey("0"), SerializationUtils.toJsonString(ewaiMap));
        } else {
            // itemid 分组
            Map<String, List<DynamicObject>> orgsGroupListMap = new TreeMap<>();
            // Rows without organizations are moved into default group "0" with the default name,
            // because the save check lets only group "0" lack organizations.
            for (final DynamicObject dynamicObject : dynamicObjects) {
                if (EmptyCheckUtils.isEmpty(dynamicObject.getString("orgs1"))) {
                    dynamicObject.set(PIANCHA_NAME_1, ResManager.loadKDString("默认偏差", "RiskNumberEdit_5", "taxc-tctrc-formplugin", new Object[0]));
                    dynamicObject.set(PIANCHA_ITEM_ID, "0");
                }
                // The TreeMap orders groups by id as text, for example "0", "1", "10", "2", which
                // is also the listbox order.
                List<DynamicObject> groupList = orgsGroupListMap.get(dynamicObject.getString(PIANCHA_ITEM_ID));
                groupList = EmptyCheckUtils.isEmpty(groupList) ? new ArrayList<>() : groupList;
                groupList.add(dynamicObject);
                orgsGroupListMap.put(dynamicObject.getString(PIANCHA_ITEM_ID), groupList);
            }
            // The grid rows themselves are sorted by itemid text; this runs after grouping, so
            // group contents are not affected.
            Collections.sort(dynamicObjects, (v1, v2) -> v1.getString(PIANCHA_ITEM_ID).compareTo(v2.getString(PIANCHA_ITEM_ID)));
            StringBuilder sb = new StringBuilder();
            // For each group: one listbox item named from its first row, the first row's
            // organizations appended to the combined list, and a header map cached under the group
            // id.
            orgsGroupListMap.forEach((k, listVal) -> {
                listboxItemList.add(new ListboxItem(k, listVal.get(0).getString(PIANCHA_NAME_1)));
                if (EmptyCheckUtils.isNotEmpty(listVal.get(0).getString(ORGS_1))) {
                    sb.append(listVal.get(0).getString(ORGS_1)).append(',');
                }
                Map<String, String> ewaiMap = new HashMap<>();
                ewaiMap.put(ORGS, listVal.get(0).getString(ORGS_1));
                ewaiMap.put(PIANCHA_NAME, listVal.get(0).getString(PIANCHA_NAME_1));
                ewaiMap.put(BENCH_MARKING, listVal.get(0).getString(BENCH_MARKING_1));
                ewaiMap.put(BM_VALUE, listVal.get(0).getString(BM_VALUE_1));
                this.getPageCache().put(this.getItemInfoElseKey(k), SerializationUtils.toJsonString(ewaiMap));
            });
            if (EmptyCheckUtils.isNotEmpty(listboxItemList)) {
                // maxid is the largest key as a number (the keys sort as text, so "9" comes after
                // "10"). New ids are generated from it, as maxid + 1.
                maxid = listboxItemList.stream().mapToInt(v -> Integer.parseInt(v.getId())).max().getAsInt();
            }
            // sb ends with a comma after each group that has organizations, so the last comma is
            // cut.
            if (EmptyCheckUtils.isNotEmpty(sb)) {
                // 去掉末尾的逗号
                String orgsByAll = sb.substring(0, sb.length() - 1);
                this.getPageCache().put(ORGS_BY_ALL, orgsByAll);
            }
            // The rows are cached as serialized DynamicObjects; read back through
            // getItemId2EntryEntityMap they are plain maps.
            this.getPageCache().put(PIANCHA_INFO, SerializationUtils.toJsonString(orgsGroupListMap));
            listbox.addItems(listboxItemList);
        }
        // In the default-only path maxid stays 0, so the first added group gets id "1".
        this.getPageCache().put(LISTBOX_MAX_ID, String.valueOf(maxid));
        this.getPageCache().put(CURRENT_LISTBOX_INDEX, "0"); // 默认偏差id
        this.setAllListboxItems(listboxItemList);
        // Tells the next click handler to skip saving the grid, which still holds every saved row
        // rather than one group.
        this.getPageCache().put("isneedsave", BooleanEnum.NO.getCode()); // 没有保存偏差
        listbox.listboxClick("0");
        listbox.activeItem("0");
    }

    /**
     * 指标树节点点击事件
     *
     * @param evt
     */
    public void treeNodeClick(final TreeNodeEvent evt) {
        // Inserts a clicked tree element into both expression texts: its number into json and its
        // display text before the first "(" into jsonname. Example: node text "Sales (E1)" gives
        // "Sales". Nodes without data or without a number insert nothing.
        final String nodeid = (String) evt.getNodeId();
        final TreeView treeView = this.getView().getControl(TREE);
        final TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), treeView, nodeid);
        Object nodeData = node.getData();
        String eleName = node.getText().split("\\(")[0].trim();
        if (null != nodeData) {
            Map<String, String> data = (Map<String, String>) nodeData;
            String number = data.get("number");
            if (!StringUtils.isEmpty(number)) {
                FormulaEditHelper.insertExpression(this.getView(), TREE, Key_ExpressionText, number);
                FormulaEditHelper.insertExpression(this.getView(), TREE, Key_ExpressionTextName, eleName);
            }
        }
    }

    /**
     * Routes clicks by control key; operator buttons are tested first, by looking up the button
     * key in operationCharacter.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        final Object source = evt.getSource();
        if (source instanceof Button && null != operationCharacter.get(((Button) source).getKey())) {
            this.operation(((Button) source).getKey());
        } else if ("elementpond".equals(key)) {
            this.showSelectEle();
        } else if (ADD_VARIABLE_BTN.equals(key)) {
            this.addVariable();
        } else if (ADD_PIANCHA_MENU.equals(key)) {
            this.addPianchaMenu();
        } else if (DEL_PIANCHA_MENU.equals(key)) {
            this.delPianchaMenu();
        } else if (SELECT_ORG_BTN.equals(key)) {
            this.showOrgTreeList(OperationStatus.EDIT.getValue(), ResManager.loadKDString("选择组织", "RiskNumberEdit_6", "taxc-tctrc-formplugin", new Object[0]));
        } else if (VIEW_SELECT_ORG_BTN.equals(key)) {
            this.showOrgTreeList(OperationStatus.VIEW.getValue(), ResManager.loadKDString("已选组织", "RiskNumberEdit_7", "taxc-tctrc-formplugin", new Object[0]));
        }else if("riskscore".equals(key)) {
            // riskscore needs the current row's risk level; the row index is cached so the score
            // dialog's close callback writes back to this row even if the selection moves.
            int row = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObject risklevel = (DynamicObject) getModel().getValue("rlevel",row);
            if(risklevel==null) {
                getView().showTipNotification(ResManager.loadKDString("请先填写风险等级。", "RiskNumberEdit_40", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>(1);
            params.put("levelId", risklevel.getString("id"));
            this.getPageCache().put("currentrow",String.valueOf(row));
            this.showForm(key, "tctrc_risk_score_dialog", params);
        }
    }

    /**
     * Opens the organization list as a modal lookup over RISK_ASSIGN_ORG. status picks edit mode
     * (choose organizations) or view mode (show the current group's), and the current
     * organizations are preselected.
     */
    private void showOrgTreeList(int status, String title) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(RISK_ASSIGN_ORG, true, 2);
        showParameter.setCustomParam("title", title);
        showParameter.setFormId(RISK_ASSIGN_ORG);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        final StyleCss sc = new StyleCss();
        sc.setHeight(660 + "px");
        sc.setWidth(1200 + "px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        String orgs = String.valueOf(this.getModel().getValue(ORGS));
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        // 如果同时有偏差菜单上有选择组织节点，则在对应的树上展开节点
        if (EmptyCheckUtils.isNotEmpty(orgs)) {
            // Organizations are stored as org ids but the list rows are structure records, so the
            // ids are mapped with OrgUtils before preselecting.
            List<String> structIds = OrgUtils.getStructurePkidsByOrgId(Arrays.stream(orgs.split(",")).collect(Collectors.toList()));
            for (String orgid : structIds) {
                final ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(orgid);
                listSelectedRowCollection.add(row);
            }
        }
        // In edit mode, organizations held by other groups are hidden, that is ORGS_BY_ALL minus
        // this group's own. Example: all "1,2,3" and own "2" filters out 1 and 3.
        if (OperationStatus.EDIT.getValue() == status) {
            // 如果其它偏差菜单上有选择组织，则过滤掉其它偏差上选择了的组织。本偏差上的组织需要回显出来
            if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(ORGS_BY_ALL))) {
                String[] selectedorgs = this.getPageCache().get(ORGS_BY_ALL).split(",");
                String[] currentCardSelectedOrgs = orgs.split(",");
                List<String> currentCardSelectedOrgList = Arrays.stream(currentCardSelectedOrgs).collect(Collectors.toList());
                List<String> notInIds = Arrays.stream(selectedorgs).filter(v -> !currentCardSelectedOrgList.contains(v)).collect(Collectors.toList());
                if (EmptyCheckUtils.isNotEmpty(notInIds)) {
                    // Ids are parsed as long, so every entry in ORGS_BY_ALL must be numeric.
                    QFilter qFilter = new QFilter("org.id", "not in", notInIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList()));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }
            // Only enabled organizations can be picked, and a user without permission on all
            // organizations sees only those with permission.
            QFilter enableFilter = new QFilter("org.enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(enableFilter);
            // 添加权限控制
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            hasPermOrgResult.getHasPermOrgs();
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else {
            // View mode lists exactly the group's organizations; with none, the in-filter gets an
            // empty list.
            QFilter qFilter = new QFilter("org.id", "in", EmptyCheckUtils.isEmpty(orgs) ? new ArrayList<>() : Arrays.stream(orgs.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList()));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        // Both modes restrict the list to the default view schema and to the view number "40".
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("view.treetype", "=", String.valueOf(OrgUtils.getDefaultViewSchemaInfoId())));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("view.number", "=", "40"));
        CloseCallBack closeCallBack = new CloseCallBack(this, RISK_ASSIGN_ORG);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setLookUp(true);
        showParameter.setListSelectedRowCollection(listSelectedRowCollection);
        this.getView().showForm(showParameter);
    }

    /**
     * Deletes the current group: its organizations are released from ORGS_BY_ALL, its header is
     * dropped from the cache, and the listbox is redrawn without it. The last remaining item is
     * then clicked with the save step suppressed. Rows still cached under the deleted id in
     * PIANCHA_INFO are not saved, because saving walks only the listbox items.
     */
    private void delPianchaMenu() {
        String itemid = this.findCurrentSelectedItemId();
        Listbox listbox = this.getControl(LISTBOX_BY_PIANCHA);
        List<ListboxItem> listboxItems = this.findCurrentAllListboxItems();
        if (EmptyCheckUtils.isEmpty(listboxItems)) {
            throw new KDBizException(ResManager.loadKDString("当前没有偏差", "RiskNumberEdit_8", "taxc-tctrc-formplugin", new Object[0]));
        }
        // 默认偏差不能够被删除
        if ("0".equals(itemid)) {
            throw new KDBizException(ResManager.loadKDString("默认偏差不允许被删除。", "RiskNumberEdit_9", "taxc-tctrc-formplugin", new Object[0]));
        }
        // 移除已选组织
        Map<String, String> ewaiMap = this.getItemElseInfo(itemid);
        if (EmptyCheckUtils.isNotEmpty(ewaiMap.get(ORGS))) {
            this.updateOrgsByDel(Arrays.stream(ewaiMap.get(ORGS).split(",")).collect(Collectors.toList()));
        }
        // 移除偏差信息
        this.getPageCache().remove(this.getItemInfoElseKey(itemid));
        listboxItems.removeIf(v -> v.getId().equalsIgnoreCase(itemid));
        listbox.addItems(listboxItems);
        // 重置所有偏差
        this.setAllListboxItems(listboxItems);
        String selectedItemId = listboxItems.get(listboxItems.size() - 1).getId();
        this.getPageCache().put("isneedsave", BooleanEnum.NO.getCode()); // 没有保存偏差
        listbox.listboxClick(selectedItemId);
        listbox.activeItem(selectedItemId);
    }

    /**
     * Throws a business exception when no group is current.
     */
    private String findCurrentSelectedItemId() {
        if (EmptyCheckUtils.isEmpty(this.getPageCache().get(CURRENT_LISTBOX_INDEX))) {
            throw new KDBizException(ResManager.loadKDString("未选中偏差", "RiskNumberEdit_10", "taxc-tctrc-formplugin", new Object[0]));
        }
        return this.getPageCache().get(CURRENT_LISTBOX_INDEX);
    }

    /**
     * Adds a group with the next numeric id, named from a localized pattern with that id, with
     * benchmarking "1", value "0" and no organizations. Clicking it saves the visible group first,
     * then loads the new group, which has no rows and so gets one blank row.
     */
    private void addPianchaMenu() {
        Listbox listbox = this.getControl(LISTBOX_BY_PIANCHA);
        ListboxItem listboxItem = new ListboxItem();
        String itemid = this.findListboxId();
        String pianchaName = String.format(ResManager.loadKDString("偏差%s", "RiskNumberEdit_11", "taxc-tctrc-formplugin", new Object[0]), itemid);
        listboxItem.setContent(pianchaName);
        listboxItem.setId(itemid);
        List<ListboxItem> listboxItems = this.findCurrentAllListboxItems();
        listboxItems.add(listboxItem);
        listbox.addItems(listboxItems);
        this.setAllListboxItems(listboxItems);
        Map<String, String> ewaiMap = new HashMap<>();
        ewaiMap.put(PIANCHA_NAME, pianchaName);
        ewaiMap.put(BENCH_MARKING, "1");
        ewaiMap.put(ORGS, null);
        ewaiMap.put(BM_VALUE, "0");
        this.getPageCache().put(this.getItemInfoElseKey(itemid), SerializationUtils.toJsonString(ewaiMap));
        listbox.listboxClick(itemid);
        listbox.activeItem(itemid);
    }

    /**
     * Saving walks this cached list, so it decides which groups exist and what names they carry;
     * the listbox control only displays it.
     */
    private void setAllListboxItems(List<ListboxItem> listboxItems) {
        String json = SerializationUtils.toJsonString(listboxItems);
        this.getPageCache().put(ALL_LISTBOX_ITEMS, json);
    }

    private List<ListboxItem> findCurrentAllListboxItems() {
        if (EmptyCheckUtils.isEmpty(this.getPageCache().get(ALL_LISTBOX_ITEMS))) {
            return new ArrayList<>();
        }
        String json = this.getPageCache().get(ALL_LISTBOX_ITEMS);
        return SerializationUtils.fromJsonStringToList(json, ListboxItem.class);
    }

    /**
     * Returns the cached max plus one and stores it as the new max, so ids are never reused after
     * a delete. Example: max "3" stores and returns "4"; with no cached max it starts at "1".
     */
    private String findListboxId() {
        if (EmptyCheckUtils.isEmpty(this.getPageCache().get(LISTBOX_MAX_ID))) {
            this.getPageCache().put(LISTBOX_MAX_ID, "1");
            return "1";
        } else {
            Integer id = Integer.parseInt(this.getPageCache().get(LISTBOX_MAX_ID));
            this.getPageCache().put(LISTBOX_MAX_ID, String.valueOf(id += 1));
            return String.valueOf(id);
        }
    }

    /**
     * Only the toolbar item addvariable2 does anything here; other item keys are ignored.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String itemKey = evt.getItemKey(); // addvariable2
        if ("addvariable2".equals(itemKey)) {
            this.addVariable();
        }
    }

    /**
     * 点击插入变量，判断是否有选中的行
     */
    public void addVariable() {
        // At least one row must be selected, but the variable is tied to the current row index.
        final EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
        final int[] selectRows = entryentity.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选中一行再“插入变量”。", "RiskNumberEdit_2", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        final int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Object rowId = entryEntityCollection.get(row).get("id");
        // A row not yet saved has id 0; it gets a new id now so the variable window can refer to
        // it by rowId before the record is saved.
        if ((Long) rowId == 0) {
            DynamicObject dynamicObject = entryEntityCollection.get(row);
            rowId = DB.genLongId("tctrc_risk_definition.entryentity");
            dynamicObject.set("id", rowId);
        }
        String riskNumber = (String) this.getModel().getValue("number");
        String explain = (String) this.getModel().getValue("explain", row);
        // Each variable adds ${name} to the explanation, one "$" each. For example, 2 "$" give 2
        // variables, so the next variable gets order number 3.
        int orderNo = StringUtils.countMatches(explain, "$") + 1;// 获取已配置的变量数量+1获取变量排号
        openVariableWindow(riskNumber, rowId, orderNo);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // taxtypemul changes are ignored entirely and never reach the parent; names not handled
        // below go to the parent plugin.
        final String propertyName = e.getProperty().getName();
        if (!"taxtypemul".equals(propertyName)) {
            if (propertyName.equals("caltype")) {
                // The new calculation type changes which risk fields are visible and is passed to
                // the parent's initDeviated together with group "0".
                Object newValue = e.getChangeSet()[0].getNewValue();
                setVisibleRisk(newValue);
                super.initDeviated(String.valueOf(newValue), "0");
            } else if (propertyName.equals("isvariable")) {
                // For a record already saved (id not 0) the flag is written to tctrc_risk_number
                // at once, apart from the form's own save.
                long id = (long) this.getModel().getValue("id");
                if (0L != id) { //说明是修改场景，新增的时候未进入引用，则不进行更新
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tctrc_risk_number");
                    dynamicObject.set("isvariable", e.getChangeSet()[0].getNewValue());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            } else if (propertyName.equals(PIANCHA_NAME)) {
                String newRuleName = String.valueOf(e.getChangeSet()[0].getNewValue());
                String oldRuleName = String.valueOf(e.getChangeSet()[0].getOldValue());
                // An empty name is replaced by the previous value.
                if (EmptyCheckUtils.isEmpty(newRuleName)) {
                    this.getModel().setValue(PIANCHA_NAME, oldRuleName);
                    return;
                }
                String index = this.getPageCache().get(CURRENT_LISTBOX_INDEX);
                // Only group "0" may carry the default name; any other group trying to use it is
                // reverted and warned.
                if (ResManager.loadKDString("默认偏差", "RiskNumberEdit_5", "taxc-tctrc-formplugin", new Object[0]).equals(newRuleName)
                        && !"0".equals(index)) {
                    this.getModel().setValue(PIANCHA_NAME, oldRuleName);
                    getView().showTipNotification(ResManager.loadKDString("名称不能与默认偏差重复。", "RiskNumberEdit_13", "taxc-tctrc-formplugin", new Object[0]));
                    return;
                }
                // An accepted name is copied into the group's listbox item.
                this.updatePianchaName(newRuleName);
            } else if ("issbshow".equals(propertyName)) {
                // issbshow makes the declaration-type field sbbtype required or optional;
                // checkEntryEntityAndSet checks the same rule on save.
                Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
                MulBasedataEdit mulBasedataEdit = this.getControl("sbbtype");
                mulBasedataEdit.setMustInput(newVal);
            } else {
                super.propertyChanged(e);
            }
        }
    }

    @Override
    protected void clearVarable() {
        // Clears every explanation containing both "${" and "}", in the visible grid and in every
        // cached group. Both are cleared because the cache may also hold an older copy of the
        // visible group.
        DynamicObjectCollection dynamicObjects = this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String remark = String.valueOf(dynamicObject.get("explain"));
            if (EmptyCheckUtils.isNotEmpty(remark)) {
                if (remark.contains("${") && remark.contains("}")) {
                    this.getModel().setValue("explain", null, index);
                }
            }
            index++;
        }
        Map<String, List<Map<String, Object>>> allPianchaInfoMap = this.getItemId2EntryEntityMap();
        allPianchaInfoMap.forEach((k, list) -> {
            if (EmptyCheckUtils.isNotEmpty(list)) {
                for (Map<String, Object> row : list) {
                    String remark = String.valueOf(row.get("explain"));
                    if (EmptyCheckUtils.isNotEmpty(remark)) {
                        if (remark.contains("${") && remark.contains("}")) {
                            row.put("explain", null);
                        }
                    }
                }
            }
        });
        this.getPageCache().put(PIANCHA_INFO, SerializationUtils.toJsonString(allPianchaInfoMap));
    }

    private void updatePianchaName(String newPianchaName) {
        // Renames the current item in the cached list, redraws the listbox and clicks the same
        // item again; that click goes through initPianchaEntryentity, which saves the visible
        // group under its id and reloads it.
        String currentPianchaIndex = this.getPageCache().get(CURRENT_LISTBOX_INDEX);
        List<ListboxItem> allDatas = this.findCurrentAllListboxItems();
        for (ListboxItem item : allDatas) {
            if (item.getId().equals(currentPianchaIndex)) {
                item.setContent(newPianchaName);
            }
        }
        Listbox listbox = this.getControl(LISTBOX_BY_PIANCHA);
        listbox.addItems(allDatas);
        listbox.listboxClick(currentPianchaIndex);
        listbox.activeItem(currentPianchaIndex);
        this.setAllListboxItems(allDatas);
    }

    public void openVariableWindow(String riskNumber, Object rowId, int orderNo) {
        // Opens the variable dialog as a modal. It passes the risk id, the zh_CN name, the number,
        // the row id, the next order number, the isvariable flag and the calculation type; the
        // result returns through the VARIABLE_WINDOW callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(VARIABLE_WINDOW);
        showParameter.setParentPageId(this.getView().getPageId());
        final Map<String, Object> customParams = new HashMap<>();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        final StyleCss css = new StyleCss();
        css.setWidth("1230px");
        css.setHeight("690px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        Object id = this.getModel().getValue("id");
        Boolean isvariable = (Boolean) this.getModel().getValue("isvariable");
        customParams.put("id", String.valueOf(id));
        // Takes the Simplified Chinese text of the multilingual name.
        customParams.put("riskName", String.valueOf(name.get("zh_CN")));
        customParams.put("riskNumber", riskNumber);
        customParams.put("rowId", rowId);
        customParams.put("orderNo", orderNo);
        customParams.put("isvariable", isvariable);
        customParams.put("caltype", this.getModel().getValue("caltype"));
        showParameter.setCustomParams(customParams);
        final CloseCallBack closeCallBack = new CloseCallBack(this, VARIABLE_WINDOW);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches dialog results by action id after the parent has handled the event.
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), VARIABLE_WINDOW))
            this.dealVariableExplain(closedCallBackEvent);
        else if (StringUtils.equals(closedCallBackEvent.getActionId(), EXPRESS_CONSTANT)) {
            // A constant is inserted as the same text into both expression texts.
            String constant = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotEmpty(constant)) {
                FormulaEditHelper.insertExpression(this.getView(), "constant", Key_ExpressionText, constant);
                FormulaEditHelper.insertExpression(this.getView(), "constant", Key_ExpressionTextName, constant);
            }
        } else if (ELEMENT_SELECT.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != listSelectedRows && !listSelectedRows.isEmpty()) {
                // Only the first selected row is used; showSelectEle opens the list single-select.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.get(0).getPrimaryKeyValue(), "tdm_element_group");
                String number = dynamicObject.getString("number");
                String eleName = dynamicObject.getString("name");
                FormulaEditHelper.insertExpression(this.getView(), TREE, Key_ExpressionText, number);
                FormulaEditHelper.insertExpression(this.getView(), TREE, Key_ExpressionTextName, eleName);
                // Sets the element flag directly, as transformNumberToName does on load.
                this.getPageCache().put(HAS_SELECT_ELE_KEY, "1");
            }
        } else if (RISK_ASSIGN_ORG.equals(closedCallBackEvent.getActionId())) {
            // Picked structure ids are mapped back to org ids and stored comma-joined in ORGS; an
            // empty pick leaves ORGS unchanged.
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != listSelectedRows && !listSelectedRows.isEmpty()) {
                List<String> orgList = new ArrayList<>();
                for (final ListSelectedRow listSelectedRow : listSelectedRows) {
                    orgList.add(String.valueOf(listSelectedRow.getPrimaryKeyValue()));
                }
                List<String> orgs = OrgUtils.getOrgIdByStructurePkids(orgList);
                this.getModel().setValue(ORGS, orgs.stream().collect(Collectors.joining(",")));
            }
        } else if ("riskscore".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // The score goes to the row index cached when the score dialog was opened.
            Map<String, String> result = (Map<String, String>) closedCallBackEvent.getReturnData();
            String score = result.get("score");
            String currentrow = this.getPageCache().get("currentrow");
            this.getModel().setValue("riskscore", score, Integer.parseInt(currentrow));
        }
    }

    public void dealVariableExplain(ClosedCallBackEvent closedCallBackEvent){
        // Appends ${variablenumber} to the current row's explanation. Example: "rate is " and
        // variable V1 give "rate is ${V1}". A null result changes nothing, and an empty variable
        // number leaves the text as it is.
        Map<String,Object> map=(Map<String, Object>) closedCallBackEvent.getReturnData();
        if(map==null){
            return;
        }
        final int row=this.getModel().getEntryCurrentRowIndex("entryentity");
        String explain=(String)this.getModel().getValue("explain",row);
        String variableName=(String)map.get("variablenumber");
        boolean isVariable = StringUtils.isNotEmpty(variableName);
        if (isVariable) {
            explain = explain+"${"+variableName+"}";
        }
        this.getModel().setValue("explain",explain,row);
    }

    private void showSelectEle() {
        // Opens a single-select tree list of enabled element groups; the pick comes back through
        // the ELEMENT_SELECT callback.
        ListShowParameter listForm = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        listForm.setFormId("bos_treelistf7");
        listForm.setBillFormId("tdm_element_group");
        listForm.setMultiSelect(false);
        listForm.getOpenStyle().setInlineStyleCss(styleCss);
        listForm.getOpenStyle().setShowType(ShowType.Modal);
        listForm.setShowTitle(false);
        listForm.setLookUp(true);
        final ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
        listForm.setListFilterParameter(listFilterParameter);
        listForm.setCloseCallBack(new CloseCallBack(this, ELEMENT_SELECT));
        this.getView().showForm(listForm);
    }

    /**
     * 在表达式中输入运算符号
     *
     * @param operationKey
     */
    private void operation(final String operationKey) {
        // Handles one operator button. CLR empties both texts, moves both cursors to 0 and drops
        // the element flag, so an element must be added again before saving. constant opens the
        // constant dialog instead of inserting text. Every other symbol, including "abs(", is
        // inserted into both texts.
        final String character = operationCharacter.get(operationKey);
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue(Key_ExpressionText, "");
            this.getModel().setValue(Key_ExpressionTextName, "");
            FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionText, 0);
            FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionTextName, 0);
            this.getPageCache().remove(HAS_SELECT_ELE_KEY);
        } else if (character.equalsIgnoreCase("abs(")) {
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionText, character);
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionTextName, character);
        } else if ("backspace".equalsIgnoreCase(character)) {
            FormulaEditHelper.backSpaceExpression(this.getView(), operationKey, Key_ExpressionText);
            FormulaEditHelper.backSpaceExpression(this.getView(), operationKey, Key_ExpressionTextName);
        } else if ("constant".equals(character)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EXPRESS_CONSTANT);
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            final StyleCss css = new StyleCss();
            css.setWidth("400px");
            css.setHeight("200px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            final CloseCallBack closeCallBack = new CloseCallBack(this, EXPRESS_CONSTANT);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionText, character);
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionTextName, character);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // Before Save, the visible group is stored to the cache first so the checks see its latest
        // edits; a Donothing operation with key addvariable triggers addVariable.
        if (args.getSource() instanceof Save) {
            this.saveCurrentListBox(); // 点击保存时，列表数据保存

            this.checkEntryEntityAndSet(args);
        } else if (args.getSource() instanceof Donothing && ADD_VARIABLE_BTN.equals(((Donothing) args.getSource()).getOperateKey())) { //空操作插入变量按钮启用逻辑
            addVariable();
        }
    }

    /**
     * 数据校验，校验通过后，在进行数据提交前为偏差项赋值
     *
     * @param args
     */
    private void checkEntryEntityAndSet(BeforeDoOperationEventArgs args) {
        // Runs the checks in a fixed order and stops at the first failure by cancelling the save.
        // First come unique number and name, where a true result from checkUk counts as failure,
        // then cached groups present, the element flag, the name text, the risk name's characters
        // and the declaration type. Each group follows in listbox order, then the formula.
        if (this.checkUk("number", ResManager.loadKDString("编号不能为空", "RiskNumberEdit_31", "taxc-tctrc-formplugin", new Object[0]),
                ResManager.loadKDString("编号不能重复。", "RiskNumberEdit_32", "taxc-tctrc-formplugin", new Object[0]), args)) {
            args.setCancel(true);
            return;
        }
        if (this.checkUk("name", ResManager.loadKDString("名称不能为空", "RiskNumberEdit_33", "taxc-tctrc-formplugin", new Object[0]),
                ResManager.loadKDString("名称不能重复", "RiskNumberEdit_34", "taxc-tctrc-formplugin", new Object[0]), args)) {
            args.setCancel(true);
            return;
        }
        Map<String, List<Map<String, Object>>> allDataMap = this.getItemId2EntryEntityMap();
        // An empty PIANCHA_INFO means no group was ever stored to the cache.
        if (EmptyCheckUtils.isEmpty(allDataMap)) {
            getView().showTipNotification(ResManager.loadKDString("请填写“偏差信息”。", "RiskNumberEdit_14", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (EmptyCheckUtils.isEmpty(this.getPageCache().get(HAS_SELECT_ELE_KEY))) {
            getView().showTipNotification(ResManager.loadKDString("保存失败，请在风险表达式内配置至少一个税务元素。", "RiskNumberEdit_15", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (EmptyCheckUtils.isEmpty(this.getValByKey("jsonname"))) {
            getView().showTipNotification(ResManager.loadKDString("请填写“表达式”。", "RiskNumberEdit_16", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String riskName = this.getValByKey("name");
        // These characters are refused in the risk name; "${" and "}" form the placeholders in
        // explanations.
        if (null != riskName && (riskName.indexOf('_') > -1 || riskName.indexOf('}') > -1 || riskName.indexOf('{') > -1 || riskName.indexOf('$') > -1)) {
            getView().showTipNotification(ResManager.loadKDString("风险名称不能包含“_、{、}、$等特殊符号”。", "RiskNumberEdit_17", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Same rule as the mustInput toggle in propertyChanged, applied to the value being saved.
        if ((Boolean) this.getModel().getValue("issbshow") && EmptyCheckUtils.isEmpty(this.getModel().getValue("sbbtype"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择“申报表类型”。", "RiskNumberEdit_35", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // saves collects every group's rows, already tagged with their group fields, in listbox
        // order.
        List<ListboxItem> listboxItems = this.findCurrentAllListboxItems();
        List<Map<String, Object>> saves = new ArrayList<>();
        for (ListboxItem listboxItem : listboxItems) {
            if (!this.checkEntryEntityByItemID(allDataMap.get(listboxItem.getId()), args, listboxItem, saves)) {
                args.setCancel(true);
                return;
            }
        }
        // The formula check runs last, before the grid is rebuilt, so a failure cancels the save and
        // leaves the grid holding the rows of the group on screen.
        try {
            TdmEleCheckPlanHelper.checkFormula(this.getModel().getValue(Key_ExpressionText).toString());
        } catch (Exception e) {
            getView().showTipNotification(ResManager.loadKDString("请检查表达式。", "RiskNumberEdit_41", "taxc-tctrc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The grid is rebuilt as one flat list of all groups' rows; the five group fields on each
        // row let initPianchaMenuListBox split them into groups again on the next load.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, saves.size());
        int rowIndex = 0;
        for (final Map<String, Object> rowMap : saves) {// 赋值操作
            this.getModel().setValue("offset", rowMap.get("offset"), rowIndex);
            this.getModel().setValue("minborder", rowMap.get("minborder"), rowIndex);
            this.getModel().setValue("range", rowMap.get("range"), rowIndex);
            this.getModel().setValue("rangemax", rowMap.get("rangemax"), rowIndex);
            this.getModel().setValue("explain", rowMap.get("explain"), rowIndex);
            this.getModel().setValue("grade", rowMap.get("grade"), rowIndex);
            // rlevel是个DynamicObject，但在pageCache存储后被序列化成了个map，需要转下id，否则setValue报错
            Long levelid = rowMap.get("rlevel") == null ? null : Long.parseLong(((Map) rowMap.get("rlevel")).get("id").toString());
            this.getModel().setValue("rlevel", levelid, rowIndex);
            this.getModel().setValue("riskscore", rowMap.get("riskscore"), rowIndex);
            this.getModel().setValue("maxborder", rowMap.get("maxborder"), rowIndex);
            this.getModel().setValue(PIANCHA_NAME_1, rowMap.get(PIANCHA_NAME_1), rowIndex);
            this.getModel().setValue(PIANCHA_ITEM_ID, rowMap.get(PIANCHA_ITEM_ID), rowIndex);
            this.getModel().setValue(ORGS_1, rowMap.get(ORGS_1), rowIndex);
            this.getModel().setValue(BENCH_MARKING_1, rowMap.get(BENCH_MARKING_1), rowIndex);
            this.getModel().setValue(BM_VALUE_1, rowMap.get(BM_VALUE_1), rowIndex);
            rowIndex++;
        }
    }

    /**
     * Validates one group and, if it passes, tags its rows and appends them to saves. The checks
     * run in order: name at most 50 characters, at least one row, organizations set unless it is
     * group "0", then the row checks. The cached row maps are modified in place.
     */
    private boolean checkEntryEntityByItemID(List<Map<String, Object>> maps, BeforeDoOperationEventArgs args, ListboxItem listboxItem, List<Map<String, Object>> saves) {
        String pianchaName = listboxItem.getContent();
        String itemId = listboxItem.getId();
        if (pianchaName.length() > 50) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("偏差名称“%s”长度不能超过50。", "RiskNumberEdit_18", "taxc-tctrc-formplugin", new Object[0]), pianchaName));
            args.setCancel(true);
            return false;
        }
        if (EmptyCheckUtils.isEmpty(maps)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("偏差“%s”至少有一条偏差记录。", "RiskNumberEdit_21", "taxc-tctrc-formplugin", new Object[0]), pianchaName));
            args.setCancel(true);
            return false;
        }
        Map<String, String> ewaiMap = this.getItemElseInfo(listboxItem.getId());
        // Group "0" is the fallback group and may have no organizations.
        if (!"0".equals(itemId) && EmptyCheckUtils.isEmpty(ewaiMap.get(ORGS))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("偏差“%s”未设置组织。", "RiskNumberEdit_22", "taxc-tctrc-formplugin", new Object[0]), pianchaName));
            args.setCancel(true);
            return false;
        }
        if (!this.checkEntryEntity(maps, args, pianchaName, ewaiMap)) {
            args.setCancel(true);
            return false;
        }
        for (Map<String, Object> rowMap : maps) {
            rowMap.put(PIANCHA_NAME_1, pianchaName);
            rowMap.put(PIANCHA_ITEM_ID, itemId);
            rowMap.put(ORGS_1, ewaiMap.get(ORGS));
            rowMap.put(BENCH_MARKING_1, ewaiMap.get(BENCH_MARKING));
            rowMap.put(BM_VALUE_1, ewaiMap.get(BM_VALUE));
        }
        saves.addAll(maps);
        return true;
    }

    /**
     * 校验偏差范围
     * 1. 偏差类型要保持一致，数值和比例不能同时选择
     * 2. 偏差范围不能重复，不能交叉
     */
    private boolean checkEntryEntity(List<Map<String, Object>> maps, BeforeDoOperationEventArgs args, String pianchaName, Map<String, String> ewaiMap) {
        // 先判断offset是否一致，all or ratio
        final Map<String, List<Map<String, Object>>> type2GroupListMap = maps.stream().
                collect(Collectors.groupingBy(k -> String.valueOf(k.get("offset"))));
        // All rows of a group must share one offset value. Rows are grouped by
        // String.valueOf(offset), so "1" and "2" in one group fail, and a null offset counts as
        // its own value "null".
        if (null != type2GroupListMap && type2GroupListMap.size() > 1) {
            getView().showTipNotification(String.format(ResManager.loadKDString("偏差“%s”偏差类型要保持一致，数值和比例不能同时选择，请重新输入。", "RiskNumberEdit_23", "taxc-tctrc-formplugin", new Object[0]), pianchaName));
            args.setCancel(true);
            return false;
        }
        if (!this.doCheckEntryEntity(maps, args, pianchaName, ewaiMap)) {
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private boolean doCheckEntryEntity(List<Map<String, Object>> maps, BeforeDoOperationEventArgs args, String pianchaName, Map<String, String> ewaiMap) {
        // Checks each row, then compares it with every later row in both directions, since
        // isDataOverride only tests whether the first row's ends fall inside or on the second.
        // Example: [0,10] and [2,5] pass in one order, but the reverse finds 2 inside (0,10).
        final int size = maps.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> rowData = maps.get(i);
            if (null == rowData) {
                continue;
            }
            if (!this.checkCurrentRow(rowData, args, pianchaName, i, ewaiMap)) {
                args.setCancel(true);
                return false;
            }
            for (int j = i + 1; j < size; j++) {
                Map<String, Object> rowData2 = maps.get(j);
                if (null == rowData2) {
                    continue;
                }
                if (this.isDataOverride(rowData, rowData2, args, pianchaName) || this.isDataOverride(rowData2, rowData, args, pianchaName)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("偏差“%s”偏差范围输入的范围不能交叉或重复，请重新输入。", "RiskNumberEdit_24", "taxc-tctrc-formplugin", new Object[0])
                            , pianchaName));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkCurrentRow(Map<String, Object> rowData, BeforeDoOperationEventArgs args, String pianchaName, int i, Map<String, String> ewaiMap) {
        // Checks one row and normalizes its bounds. Risk level and score must be present, and
        // offset "2" with a benchmark value of 0 fails. Each bound must parse; the rounded bounds
        // are written back into the row map, and min may not exceed max, while equal bounds pass.
        String risklevelmsg=checkRiskLevel(rowData);
        if(risklevelmsg!=null) {
            getView().showTipNotification(risklevelmsg);
            args.setCancel(true);
            return false;
        }
        // A null from getRangeBigDecimal is reported below as a bad bound.
        BigDecimal left = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData.get("range")));
        BigDecimal right = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData.get("rangemax")));
        Object offset = rowData.get("offset");
        // 百分百对标时防止除0
        if ("2".equals(offset) && (BigDecimalUtil.toBigDecimal(ewaiMap.get(BM_VALUE)).compareTo(BigDecimal.ZERO)) == 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "偏差“%s”偏差类型为比例时，对标值不能为0，请修改偏差类型或对标值。", "RiskNumberEdit_36", "taxc-tctrc-formplugin", new Object[0]), pianchaName));
            args.setCancel(true);
            return false;
        }
        if (null == left || EmptyCheckUtils.isEmpty(String.valueOf(rowData.get("range")))) {
            // Messages show i + 1 so the first row reads as row 1.
            getView().showTipNotification(String.format(ResManager
                    .loadKDString("偏差“%1$s”偏差范围设置有误： 第%2$s行“偏差最小值”应该输入数字或者负无穷。", "RiskNumberEdit_26",
                            "taxc-tctrc-formplugin", new Object[0]), pianchaName, i + 1));
            args.setCancel(true);
            return false;
        }
        // Offset "2" sets more than two decimals to scale 2; other offsets keep up to four and set
        // more to scale 4. Example: offset "2" turns 1.23456 into scale 2; offset "1" keeps 0.123
        // and sets 0.12345 to scale 4.
        if (left.scale() > 2) {
            if ("2".equals(offset)) {
                left = BigDecimalUtil.setScale(left, 2);
            } else if (left.scale() > 4) {
                left = BigDecimalUtil.setScale(left, 4);
            }
            //更新偏差最小值
            rowData.put("range", left);
        }
        if (null == right || EmptyCheckUtils.isEmpty(String.valueOf(rowData.get("rangemax")))) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "偏差“%1$s”偏差范围设置有误： 第%2$s行“偏差最大值”应该输入数字或者正无穷。", "RiskNumberEdit_27", "taxc-tctrc-formplugin",
                    new Object[0]), pianchaName, i + 1));
            args.setCancel(true);
            return false;
        }
        if (right.scale() > 2) {
            if ("2".equals(offset)) {
                right = BigDecimalUtil.setScale(right, 2);
            } else if (right.scale() > 4) {
                right = BigDecimalUtil.setScale(right, 4);
            }
            //更新偏差最大值
            rowData.put("rangemax", right);
        }
        if (left.compareTo(right) > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "偏差“%1$s”偏差范围设置有误， 第%2$s行“偏差最小值”不能大于“偏差最大值”。", "RiskNumberEdit_28", "taxc-tctrc-formplugin",
                    new Object[0]), pianchaName, i + 1));
            args.setCancel(true);
            return false;
        }
        return true;
    }
    /**
     * Returns null when both fields are present, otherwise one localized message naming the
     * missing fields joined with "、".
     */
    private String checkRiskLevel(Map<String, Object> rowData){
        List<String> missingFields=new ArrayList<String>(2);
        if(rowData.get("rlevel")==null) {
            missingFields.add(ResManager.loadKDString("“风险等级”", "RiskNumberEdit_37", "taxc-tctrc-formplugin", new Object[0]));
        }
        if(StringUtil.isBlank(String.valueOf(rowData.get("riskscore")))) {
            missingFields.add(ResManager.loadKDString("“风险得分”", "RiskNumberEdit_38", "taxc-tctrc-formplugin", new Object[0]));
        }
        if(missingFields.size()>0) {
            String msg=String.join("、", missingFields);
           return String.format(ResManager.loadKDString(
                    "请按要求填写%s。", "RiskNumberEdit_39", "taxc-tctrc-formplugin",
                    new Object[0]), msg);
        }
        return null;
    }

    /**
     * Tests whether the first row's range meets the second's: equal ranges, either end of the
     * first strictly inside the second, or an end equal to an end of the second where both
     * touching border flags are "2". A first row with unreadable bounds shows a tip, cancels
     * through args and returns false; unreadable bounds in the second row just return false.
     */
    public boolean isDataOverride(Map<String, Object> rowData, Map<String, Object> rowData2, BeforeDoOperationEventArgs args, String pianchaName) {
        BigDecimal left = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData.get("range")));
        BigDecimal right = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData.get("rangemax")));
        String leftBracket = String.valueOf(rowData.get("minborder"));
        String rightBracket = String.valueOf(rowData.get("maxborder"));
        if (null == left || null == right) {
            getView().showTipNotification(String.format(ResManager
                    .loadKDString("偏差“%s”偏差最小/大值，只能输入数字。", "RiskNumberEdit_30", "taxc-tctrc-formplugin", new Object[0])
                    , pianchaName));
            args.setCancel(true);
            return false;
        }
        BigDecimal left2 = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData2.get("range")));
        BigDecimal right2 = RiskCalSerivce.getRangeBigDecimal(String.valueOf(rowData2.get("rangemax")));
        String leftBracket2 = String.valueOf(rowData2.get("minborder"));
        String rightBracket2 = String.valueOf(rowData2.get("maxborder"));
        if (null == left2 || null == right2) {
            return false;
        }
        if (left.compareTo(left2) == 0 && right.compareTo(right2) == 0) {
            return true;
        }
        // Strict comparisons here; ends that are exactly equal are left to the border-flag checks
        // below.
        if (left.compareTo(left2) > 0 && left.compareTo(right2) < 0) {
            return true;
        }
        if (right.compareTo(left2) > 0 && right.compareTo(right2) < 0) {
            return true;
        }
        if (left.compareTo(left2) == 0 && "2".equals(leftBracket) && "2".equals(leftBracket2)) {
            return true;
        }
        // Example: [0,10] with maxborder "2" and [10,20] with minborder "2" count as overlapping;
        // if either flag differs, the ranges only touch and pass.
        if (left.compareTo(right2) == 0 && "2".equals(leftBracket) && "2".equals(rightBracket2)) {
            return true;
        }
        if (right.compareTo(left2) == 0 && "2".equals(rightBracket) && "2".equals(leftBracket2)) {
            return true;
        }
        if (right.compareTo(right2) == 0 && "2".equals(rightBracket) && "2".equals(rightBracket2)) {
            return true;
        }
        return false;
    }
}
