/*
 * Runs a dialog that edits one sampling item: a title, an exist value, a source table from the
 * custom data sources, the fields to show, and a filter on that table. afterCreateNewData fills
 * the form from the opener's custom params or loads a default system table. setvalue then rebuilds
 * the filter grid columns for the chosen table and restores any saved filter. Changing the table
 * clears the chosen fields and rebuilds the grid, and the field picker and F7 hooks are narrowed
 * to the current table. On OK, beforeClick validates first, then click sends the values plus a
 * JSON tag that afterCreateNewData can read back to the parent and closes.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.common.enums.InvoiceTypeEnum;

/**
 * Acts both as a plain F7 listener, for the table field, and as a filter F7 listener, for basedata
 * picks inside the filter grid; the page cache links the two through the invoice types of the
 * loaded table.
 */
public class RiskSamplingDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {
    /**
     * Page cache key of the invoice types of the loaded table: setvalue writes it each time a table
     * is loaded, and the invoice type F7 of the same dialog reads it.
     */
    private static final String INVOICE_TYPE = "invoicetype";
    private static final String KEY_BTNOK = "btnok";
    /**
     * Key of the filter grid control; every method that reads, rebuilds or restores the filter
     * goes through it.
     */
    private static final String Key_filtergridap = "filtergridap";


    @Override
    public void registerListener(EventObject e) {
        // The OK button and the three add-field controls share click, and all three add-field keys
        // open the same field picker.
        this.addClickListeners(new String[]{KEY_BTNOK, "label_addfield", "flex_addfield", "vector_addfield"});
    }

    @Override
    public void initialize() {
        BasedataEdit tablefield = this.getControl("tableid");
        tablefield.addBeforeF7SelectListener(this);
        // The filter grid gets the same listener, so its invoice type picks reach the
        // BeforeFilterF7SelectEvent overload below.
        FilterGrid filterGrid =this.getControl(Key_filtergridap);
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the table field is narrowed here: its list shows the tree group with number ds_yscj
        // and, when the opener passed an org param, uses that org.
        if (evt.getProperty().getName().equals("tableid")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
            treeFilterParameter.getQFilters().add(new QFilter("number", "=", "ds_yscj"));
            formShowParameter.setTreeFilterParameter(treeFilterParameter);
            formShowParameter.setCaption(ResManager.loadKDString("数据源", "RiskSamplingDialogPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            if(params.get("org")!=null){
                formShowParameter.setUseOrgId(Long.parseLong(params.get("org").toString()));
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Checks run in order and stop at the first failure; cancelling the event keeps click from
        // running, so returnDataToParent can assume a table and at least one field row.
        if (key.equals(KEY_BTNOK)) {
            if (StringUtils.isBlank(this.getModel().getValue("title"))) {
                this.getView().showTipNotification(ResManager.loadKDString("抽检项名称为空，请填写。", "RiskSamplingDialogPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (this.getModel().getValue("tableid") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("表为空，请先选择。", "RiskSamplingDialogPlugin_5", "taxc-tctrc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (this.getModel().getEntryRowCount("entryentity") == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败：展示内容不能为空，请添加展示字段。", "RiskSamplingDialogPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject table = (DynamicObject) this.getModel().getValue("tableid");
            String entityName = getEntityName(table.getLong("id"));
            // For the tsd declaration table the saved filter must mention row.number,
            // column.number and value, each found as a substring of the serialized filter JSON
            // from getWhere.
            if(StringUtil.equals("tpo_declare_main_tsd",entityName)){
                String json = getWhere();
                if(!json.contains("row.number") ||!json.contains("column.number") ||!json.contains("value")){
                    this.getView().showTipNotification(ResManager.loadKDString("条件过滤必须包含“行维”，“列维”，“值”，请填写。", "RiskSamplingDialogPlugin_7", "taxc-tctrc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }

        }
    }

    /**
     * Reads the name of the data source row with this id, which beforeClick compares with the tsd
     * table's name.
     */
    private String getEntityName(Long tableid) {
        QFilter idFilter = new QFilter("id", "=", tableid);
        QFilter[] filters = {idFilter};
        DynamicObject dataSource = QueryServiceHelper.queryOne("tctb_custom_datasource", "id,bizname,name,subname,ischild,entryentity.id,entryentity.bizsubname", filters);
        return dataSource.getString("name");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Reached only after beforeClick passed, since a cancelled before-click stops this event.
        if (key.equals(KEY_BTNOK)) {
            returnDataToParent();
        } else if (key.equals("label_addfield") || key.equals("flex_addfield")|| key.equals("vector_addfield")) {
            showFieldsSelect();
        }
    }

    private void showFieldsSelect() {
        // Opens the list of data source entry rows with the ids of the current field rows passed
        // as preselected keys.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tctb_datasource_entry",
                true, 2);
        DynamicObjectCollection fieldsEntity = this.getModel().getEntryEntity("entryentity");
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (DynamicObject entity : fieldsEntity) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject field = entity.getDynamicObject("fieldid");
            row.setPrimaryKeyValue(field.get("id"));
            listSelectedRowCollection.add(row);
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObject table = (DynamicObject) this.getModel().getValue("tableid");
        // The table check comes after the preselection loop, which only reads entry rows, and
        // before any filter uses the table id.
        if (table == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中表。", "RiskSamplingDialogPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // Only fields flagged as inspection show fields and belonging to the current table can be
        // picked.
        filters.add(new QFilter("inspectionshowfield", "=", Boolean.valueOf(true)));
        filters.add(new QFilter("tableid", "=", Long.valueOf(table.getLong("id"))));
        // The action id selectfield ties the returned selection to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "selectfield"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getActionId().equals("selectfield")) {
            ListSelectedRowCollection fields = (ListSelectedRowCollection) evt.getReturnData();
            // A null result leaves the rows unchanged; otherwise all rows are replaced by the
            // selection in its returned order, so picking ids 11 and 12 gives row 0 with 11 and
            // row 1 with 12.
            if (fields != null) {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", fields.size());
                int index = 0;
                for (ListSelectedRow selectedRow : fields) {
                    this.getModel().setValue("fieldid", selectedRow.getPrimaryKeyValue(), index++);
                }
            }
        }
    }

    /**
     * Builds the parent's data: fieldid and fieldname are comma joined in row order, so rows with
     * ids 11 and 12 give "11,12"; text_tag holds the filter as a query string, and json_tag holds
     * table id, field ids and serialized filter, the keys afterCreateNewData reads back.
     */
    private void returnDataToParent() {
        DynamicObject table = (DynamicObject) this.getModel().getValue("tableid");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<String> idList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            idList.add(entry.getDynamicObject("fieldid").getString("id"));
            nameList.add(entry.getDynamicObject("fieldid").getString("bizsubname"));
        }
        String fieldIds = idList.stream().collect(Collectors.joining(","));
        String fieldNames = nameList.stream().collect(Collectors.joining(","));
        Map<String, Object> data = new HashMap<>();
        // rowindex is copied back unchanged from the opener's custom params.
        data.put("rowindex", this.getView().getFormShowParameter().getCustomParam("rowindex"));
        data.put("title", (String) this.getModel().getValue("title"));
        data.put("exist", (String) this.getModel().getValue("exist"));
        data.put("tableid", table.getString("id"));
        data.put("fieldid", fieldIds);
        data.put("fieldname", fieldNames);
        data.put("text_tag",getText());
        Map<String, String> jsonMap = new HashMap<>();
        jsonMap.put("tableid", table.getString("id"));
        jsonMap.put("fieldid", fieldIds);
        jsonMap.put("filterJson", getWhere());
        data.put("json_tag", SerializationUtils.toJsonString(jsonMap));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * Turns the grid condition into a filter string built against entity metadata; for a parent
     * table with a sub entity (ischild "false" and subname set) the sub entity's number is used,
     * the same rule initFilterCondition applies to the grid.
     */
    private String getText() {
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        DynamicObject table = (DynamicObject) this.getModel().getValue("tableid");
        //ischild = false 表示父类表
        String ischild = table.getString("ischild");
        String subname = table.getString("subname");
        String entity = table.getString("name");

        if (ischild.equals("false") && StringUtils.isNotEmpty(subname)) {

            entity = subname;

        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);//实体编码
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getFilter();
    }

    /**
     * Serializes the grid condition to a JSON string with the DynamicFormModel binder;
     * setDataFilter reads this string back into a FilterCondition.
     */
    private String getWhere() {
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterCondition filterCondition =filterGrid.getFilterGridState().getFilterCondition();
        String modelType = "DynamicFormModel";
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition,null);
        return SerializationUtils.toJsonString(filterConditionMap);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // exist is only set when given, while title and tableid are set even when their params are
        // null.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object exist = params.get("exist");
        if (exist != null)
            this.getModel().setValue("exist", exist);
        this.getModel().setValue("title", params.get("title"));
        this.getModel().setValue("tableid", params.get("tableid"));
        if (params.get("fieldid") != null) {
            // fieldid is a comma list as written by returnDataToParent, one entry row per id, so
            // "11,12" gives two rows.
            for (String fieldId : ((String) params.get("fieldid")).split(",")) {
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("fieldid", fieldId, row);
            }

        }
        String entityNumber = "tdm_balance_new";
        // With a json_tag the grid is rebuilt for the tag's table and its saved filter restored;
        // without one, the data source marked system, in group ds_yscj and named tdm_balance_new
        // becomes the table.
        if (params.get("json_tag") != null) {
            String jsonTag = (String) params.get("json_tag");
            Map<String, String> jsonMap = SerializationUtils.fromJsonString(jsonTag, Map.class);
            setvalue(jsonMap.get("tableid"), jsonMap.get("filterJson"));
            String filterJson = jsonMap.get("filterJson");
            if (!StringUtils.isBlank(filterJson))
                setDataFilter(filterJson);
        } else {
            QFilter systemFilter = new QFilter("issystem", "=", "1");
            QFilter groupFilter = new QFilter("group.number", "=", "ds_yscj");
            QFilter nameFilter = new QFilter("name", "=",entityNumber);
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("tctb_custom_datasource", "id", new QFilter[]{systemFilter, groupFilter, nameFilter});
            this.getModel().setValue("tableid", config);
            setvalue(config.getString("id"), null);
        }
    }

    /**
     * Loads one data source row by id, caches the invoice types mapped from its name for the
     * invoice type F7, rebuilds the grid through initFilterCondition and then applies filterJson
     * when not empty. The filter must come after the rebuild, which clears the grid's rows. When
     * no row matches, nothing changes.
     */
    private void setvalue(String configId, String filterJson) {
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(configId));
        QFilter[] filters = {idFilter};
        DynamicObject dataSource = QueryServiceHelper.queryOne("tctb_custom_datasource", "id,bizname,name,subname,ischild,entryentity.id,entryentity.bizsubname", filters);
        if (null != dataSource) {
            String id = dataSource.getString("id");
            String name = dataSource.getString("name");
            this.getPageCache().put(INVOICE_TYPE, InvoiceTypeEnum.getEnumByEntityId(name));
            String subname = dataSource.getString("subname");
            String ischild = dataSource.getString("ischild");
            initFilterCondition(id, ischild, name, subname);
            if (!StringUtils.isEmpty(filterJson))
                setDataFilter(filterJson);
        }
    }


    /**
     * Rebuilds the filter grid for one table: loads entries flagged with elementwhere 1, clears
     * existing filter rows so conditions from a previous table do not remain, sets the columns,
     * narrowed for the tsd table, points the grid at the sub entity when the table is a parent
     * with a subname, then pushes the emptied condition and refreshes the view.
     */
    private void initFilterCondition(String id, String ischild, String entityNumber, String subname) {
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(id));
        QFilter elementWhereFilter = new QFilter("entryentity.elementwhere", "=", "1");//显示过滤条件字段
        QFilter[] filters = {idFilter, elementWhereFilter};
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.bizsubname", filters);
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        filterCondition.getFilterRow().clear();
        List<Map<String, Object>> filterColumns = handlerFilterColumns(collection, ischild, entityNumber, subname);
        if(StringUtil.equals("tpo_declare_main_tsd",entityNumber)){
            List<Map<String, Object>> filterColumnstsd = getTsdFilterColumns(filterColumns);
            filterGrid.setFilterColumns(filterColumnstsd);
        }else{
            filterGrid.setFilterColumns(filterColumns);
        }

        if (ischild.equals("false") && StringUtils.isNotEmpty(subname)) {
            filterGrid.setEntityNumber(subname);
        } else {
            filterGrid.setEntityNumber(entityNumber);
        }
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(Key_filtergridap);
    }

    //只保留行维、列维、值三个过滤字段，并限制各自可用的比较符
    private List<Map<String, Object>> getTsdFilterColumns(List<Map<String, Object>> filterColumns) {
        List<Map<String, Object>> filterColumnstsd =  new ArrayList<>(10);
        filterColumns =  filterColumns.stream().filter(v->v.get("fieldName").equals("value") ||v.get("fieldName").equals("column.number")||v.get("fieldName").equals("row.number")).collect(Collectors.toList());
        for (Map<String, Object> filterColumn : filterColumns) {
            // The compareTypes lists are trimmed in place, so the maps from handlerFilterColumns
            // are changed rather than copied; value keeps five compare type ids and the two
            // dimension fields keep one.
            if(filterColumn.get("fieldName").equals("value")){
                ((List<CompareTypeDto>) filterColumn.get("compareTypes")).removeIf(dto -> !dto.getId().equals("67") && !dto.getId().equals("19") && !dto.getId().equals("21") && !dto.getId().equals("36") && !dto.getId().equals("65"));
            }else{
                ((List<CompareTypeDto>) filterColumn.get("compareTypes")).removeIf(dto -> !dto.getId().equals("67"));
            }
            filterColumnstsd.add(filterColumn);
        }

        return filterColumnstsd;
    }

    /**
     * Collects the metadata filter columns of the table, plus its sub entity for a parent with a
     * subname, and keeps only those configured in collection. A column matches by table and field
     * prefix first, e.g. entryEntity detail with fieldName row.number gives detail_row, else by
     * entityId_fieldName; captions come from the configured bizsubname, except basedata captions,
     * which only lose their dots.
     */
    private List<Map<String, Object>> handlerFilterColumns(DynamicObjectCollection collection, String ischild, String entityNumber, String subname) {
        List<Map<String, Object>> filterColumns = createFilterColumns(entityNumber);
        if (ischild.equals("false") && StringUtils.isNotEmpty(subname)) {
            filterColumns.addAll(createFilterColumns(subname));
        }
        List<Map<String, Object>> matchedColumns = new ArrayList<>();
        // Configured rows keyed by fieldsubname_fieldname, the same shape as the keys built below;
        // a later row with the same key replaces an earlier one.
        Map<String, DynamicObject> configuredRows = new HashMap<>();
        for (DynamicObject row : collection) {
            configuredRows.put(row.getString("entryentity.fieldsubname") + "_" + row.getString("entryentity.fieldname"), row);
        }
        Map<String, String> addedKeys = new HashMap<>();
        for (Map<String, Object> entry : filterColumns) {
            String table = (String) entry.get("entryEntity");
            Object type = entry.get("type");
            String fieldName = (String) entry.get("fieldName");
            // The field name is cut at the first dot, so "row.number" and "row.name" both give the
            // key "table_row". After the first one matches, the addedKeys check keeps the rest from being
            // added again.
            String key = table + "_" + fieldName.split("\\.")[0];
            //如果是面，则table为空
            String entityId = (String) entry.get("entityId");
            String key2 = entityId + "_" + fieldName;
            DynamicObject matchedRow = configuredRows.get(key);
            //如果是面的话，则matchedRow = configuredRows.get(key2);
            boolean isFallback = false;
            if (null == matchedRow) {
                matchedRow = configuredRows.get(key2);
                isFallback = true;
            }
            if (null != matchedRow) {
                if ("basedata".equals(type)) {
                    String caption = (String) entry.get("fieldCaption");
                    entry.put("fieldCaption", caption.replaceAll("\\.", ""));
                } else {
                    entry.put("fieldCaption", matchedRow.get("entryentity.bizsubname"));
                }
                // A primary match is added once per key. A fallback match is added when its
                // primary key was never added or its own key2 is new, and it is then recorded
                // under key2.
                if (null == addedKeys.get(key) || (isFallback && null == addedKeys.get(key2))) {
                    matchedColumns.add(entry);
                    if (isFallback)
                        addedKeys.put(key2, key2);
                    else
                        addedKeys.put(key, key);
                }

            }
        }
        renameFieldCaption(matchedColumns);
        return matchedColumns;
    }

    /**
     * Gets the column maps of an entity from metadata; handlerFilterColumns reads their
     * entryEntity, entityId, fieldName, fieldCaption and type keys.
     */
    private List<Map<String, Object>> createFilterColumns(String entityNumber) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityTypeUtil.getFilterColumns(entityType);
    }

    /**
     * A dotted caption becomes its second segment, so Row.Name gives Name and A.B.C gives B;
     * basedata captions drop every dot instead, so Row.Name gives RowName.
     */
    private void renameFieldCaption(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> filterColumn : filterColumns) {
            Object type = filterColumn.get("type");
            String caption = (String) filterColumn.get("fieldCaption");
            if (caption.contains(".")) {
                if ("basedata".equals(type)) {
                    filterColumn.put("fieldCaption", caption.replaceAll("\\.", ""));
                } else {
                    filterColumn.put("fieldCaption", caption.split("\\.")[1]);
                }
            }
        }
    }



    /**
     * Reverses getWhere: the serializer is given the FilterCondition and SimpleFilterRow types so
     * the JSON map can be rebuilt into objects, which then replace the grid's value.
     */
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(dataFilter, Map.class);
        //从json反序列化为FilterCondition
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));//kd.bos.entity.filter.FilterCondition
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));//kd.bos.entity.filter.SimpleFilterRow
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        //为FilterGrid控件赋值
        filterGrid.SetValue(filterCondition);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("tableid")) {
            // Any table change, including clearing it, removes the chosen fields, since the picker
            // only offers fields of one table; only a new table rebuilds the grid.
            this.getModel().deleteEntryData("entryentity");
            Object newVal = e.getChangeSet()[0].getNewValue();
            if(ObjectUtils.isEmpty(newVal)){
                return;
            }
            DynamicObject table = (DynamicObject) newVal;
            setvalue(table.getString("id"),null);
        }

    }


    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // 发票类型F7只显示当前数据源对应的发票类型
        if ("bd_invoicetype".equals(beforeFilterF7SelectEvent.getRefEntityId())) {
            // The invoice types come from the last table loaded in this dialog. If they are an empty
            // string, the filter matches only an empty number.
            QFilter invoiceTypeFilter = new QFilter("number", "in", Arrays.asList(this.getPageCache().get(INVOICE_TYPE).split(",")));
            // The filter is added to this F7 query only; other basedata picks in the grid are left
            // unfiltered here.
            beforeFilterF7SelectEvent.addCustomQFilter(invoiceTypeFilter);
        }
    }
}
