/*
 * Shows a sampled subset of business rows in the billlistap list, driven by custom parameters:
 * "recordId", a comma-separated "<recordId>-fieldid" list of datasource entry ids, and "data", a
 * JSON list of row maps. On initialize it registers itself as the column, data-provider and
 * row-sort listener, points the list at the entity configured in tctb_custom_datasource, and
 * appends an id filter built from the data rows. When the columns are created it replaces the
 * defaults with one decimal column per configured field and caches the chosen entity name under
 * "entityname". switchToRealEntity and setCacheEntity choose the entity by the same rule: subname
 * when ischild is "false" and subname is set, otherwise name.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class SamplingListPlugin extends AbstractListPlugin implements CreateListColumnsListener, CreateListDataProviderListener, Consumer<ListRowSortEvent> {

    private static final Log LOGGER = LogFactory.getLog(SamplingListPlugin.class);

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListColumnsListener(this);
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addListRowSortListeners(this);
        switchToRealEntity();
        filterData();
    }

    private void switchToRealEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        String fieldid = (String) customParams.get(recordId + "-fieldid");
        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);
        // Only the first returned row decides the entity; with no matching configuration the list
        // keeps the entity it was opened with.
        if (fieldList.size() > 0) {
            DynamicObject config = fieldList.get(0);
            String name = config.getString("name");
            String subname = config.getString("subname");
            String ischild = config.getString("ischild");
            if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(subname);
            } else {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(name);
            }
        }
    }

    private DynamicObjectCollection getFieldList(String recordId, String fieldid) {
        DynamicObjectCollection fieldList = new DynamicObjectCollection();
        // A missing recordId or field id list yields an empty collection, which callers treat as
        // no configuration; every field id must parse as a Long or the query line throws
        // NumberFormatException.
        if (null == recordId || null == fieldid) {
            return fieldList;
        } else {
            // Filtering on entryentity.id returns one row per matching entry, flattened together
            // with its header fields.
            fieldList = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.fieldsubname,entryentity.id,entryentity.fieldname,entryentity.bizsubname",
                    new QFilter[]{new QFilter("entryentity.id", "in", Arrays.stream(fieldid.split(",")).map(Long::parseLong).collect(Collectors.toList()))});
        }
        return fieldList;
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        String fieldid = (String) customParams.get(recordId + "-fieldid");

        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);

        if (fieldList.size() > 0) {
            // Keys are entry ids as strings so they match the fieldid tokens in
            // buildDynamicColumn; Collectors.toMap throws IllegalStateException if two rows share
            // an entry id.
            Map<String, DynamicObject> configByEntryId = fieldList.stream().collect(Collectors.toMap(o -> o.getString("entryentity.id"), Function.identity()));
            if (EmptyCheckUtils.isNotEmpty(fieldid) && EmptyCheckUtils.isNotEmpty(configByEntryId)) {
                // Default columns are cleared only when a configuration was found; otherwise the
                // list keeps its designed columns.
                args.getListColumns().clear();
                buildDynamicColumn(args, fieldid, configByEntryId);

                setCacheEntity(fieldList);
            }
        }
    }

    private void setCacheEntity(DynamicObjectCollection fieldList) {
        DynamicObject config = fieldList.get(0);
        String name = config.getString("name");
        String subname = config.getString("subname");
        String ischild = config.getString("ischild");
        if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
            this.getPageCache().put("entityname", subname);
        } else {
            this.getPageCache().put("entityname", name);
        }
    }

    private void buildDynamicColumn(BeforeCreateListColumnsArgs args, String fieldid, Map<String, DynamicObject> configByEntryId) {
        if (EmptyCheckUtils.isNotEmpty(fieldid)) {
            // Columns follow the order of ids in fieldid rather than the query order, and ids with
            // no matching configuration are skipped.
            for (String field : fieldid.split(",")) {
                DynamicObject config = configByEntryId.get(field);
                if (config != null) {
                    DecimalListColumn column = new DecimalListColumn();
                    String fieldName = config.getString("entryentity.fieldname");
                    column.setCaption(new LocaleString(config.getString("entryentity.bizsubname")));
                    column.setKey(fieldName);
                    column.setListFieldKey(fieldName);
                    column.setZeroShow(true);
                    // Key, list field key and context all use the entry's fieldname, so the column
                    // binds to that field of the switched entity, while bizsubname supplies the
                    // caption.
                    column.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                    column.setColumnOrderAndFilter(false);
                    column.setUserConfigColumnSettings(null);
                    // Width is 100 split by integer division over all ids, including skipped ones:
                    // three ids give "33%" and seven give "14%".
                    String width = 100 / fieldid.split(",").length + "%";
                    column.setWidth(new LocaleString(width));
                    args.getListColumns().add(column);
                }
            }
        }
    }

    public void filterData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String data = (String) customParams.get("data");
        // Each map in the parsed list is expected to carry the business row id as a string under
        // "id".
        List<Map<String, String>> rows = (List<Map<String, String>>) SerializationUtils.fromJsonString(data, List.class);
        BillList billList = this.getControl("billlistap");
        FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
        List<Long> idList = new ArrayList<>(10);
        for (Map<String, String> row : rows) {
            // Rows with an empty id are skipped; a non-numeric id makes Long.valueOf throw
            // NumberFormatException.
            if (StringUtils.isNotEmpty(row.get("id"))) {
                idList.add(Long.valueOf(row.get("id")));
            }
        }
        if (CollectionUtils.isEmpty(idList)) {
            //id为空，给一个必返回为空的筛选条件
            queryFilterParameter.getQFilters().add(new QFilter("id", "is null", null));
        } else {
            LOGGER.info("SamplingListPlugin.idList={}", idList.toString());
            // The id filter is added to the filters already on the list's query parameter, so it
            // narrows them rather than replacing them.
            queryFilterParameter.getQFilters().add(new QFilter("id", "in", idList));
        }
    }


    /**
     * Registered in initialize; the empty body leaves the data provider as the list creates it.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {


    }

    @Override
    public void accept(ListRowSortEvent listRowSortEvent) {
        listRowSortEvent.getSource();
    }
}
