/*
 * Builds a risk-result page for the run result passed in the "resultid" custom parameter: one
 * clickable panel per result record, showing its risk condition, plus an embedded
 * "tctrc_sampling_list" form for the currently chosen record. loadCustomControlMetas uses
 * initFilter to add the record panels to the form metadata. init and initCache load the same
 * records, turn each record's entries into JSON rows in the page cache, and open the first record.
 * onGetControl and selectRowsChange later switch the current record. openPage only reads what
 * initCache stored, so the sampling list gets that data only once initCache has filled the cache.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.StringUtil;

public class SamplingResultPlugin extends AbstractResultPlugin implements SelectRowsEventListener, CreateListColumnsListener, CreateListDataProviderListener {

    /**
     * Page-cache key for the id of the record whose sampling list is current; written by
     * onGetControl, initCache and selectRowsChange.
     */
    private static final String CURRENT_RECORD_ID = "current_record_id";
    private static Log logger = LogFactory.getLog(SamplingResultPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The "resultid" custom parameter is parsed as a long, so a non-numeric value throws
        // NumberFormatException; a missing one leaves the page without record panels.
        FormShowParameter formParamter = (FormShowParameter) e.getSource();
        Map<String, Object> map = formParamter.getCustomParams();
        Object result = map.get("resultid");
        if(result == null) {
            return;
        }
        long resultId = Long.parseLong(String.valueOf(result));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, "tctrc_risk_run_result");
        //  页面加载时，添加可编辑单据头筛选内容
        FlexPanelAp headPanelAp = initFilter(dynamicObject);
        Map<String, Object> mapHead = new HashMap<>();
        // Only the items of the built panel are copied, grouped under the fixed id
        // "flexpanelapfliter", so the "filterPanelap" key set in initFilter does not reach the
        // page.
        mapHead.put("id", "flexpanelapfliter");
        mapHead.put("items", headPanelAp.createControl().get("items"));
        // 添加单据头到页面中
        e.getItems().add(mapHead);

    }

    /**
     * Binds a Label, with this plugin as click listener, to each record panel's key, makes that
     * record current and opens its sampling list.
     */
    public void onGetControl(OnGetControlArgs e) {
        // 指定控件类型
        String key = e.getKey();
        if (key.startsWith("flexpanelapentityrow_")) {
            Label rowLabel = new Label();
            rowLabel.setKey(key);
            rowLabel.setView(getView());
            rowLabel.addClickListener(this);
            e.setControl(rowLabel);
            // The part after the first underscore is the record id, taken from the
            // "FlexPanelApEntityRow_<id>" key built in initFilter.
            String recordId = key.split("_")[1];
            getPageCache().put(CURRENT_RECORD_ID, recordId);
            openPage(recordId);
        }
    }

    /**
     * Passes the record id, its cached JSON rows and its cached fieldid to the sampling list shown
     * in container "flexpanelap21"; if initCache has not run, the data and fieldid values are
     * null.
     */
    private void openPage(String recordId) {
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("recordId", recordId);
        customParams.put("data", getPageCache().get(recordId));
        customParams.put(recordId + "-fieldid", getPageCache().get(recordId + "-fieldid"));
        PageShowCommon.showForm("flexpanelap21", "tctrc_sampling_list", getView(), customParams);
    }
    private FlexPanelAp initFilter(DynamicObject dynamicObject) {
        // Two steps: first query the ids of all records for this result, then load the full
        // records with their entries by id.
        QFilter filter = new QFilter("resultid", QCP.equals, dynamicObject.get("id"));
        DynamicObjectCollection records = QueryServiceHelper.query("tctrc_result_records", "id", new QFilter[]{filter});
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        DynamicObject[] loadedRecords = BusinessDataServiceHelper.load("tctrc_result_records", "id,title,tableid,text,exist,json_tag,fieldid,isrisk,entryentity.index,entryentity.key,entryentity.value",
                new QFilter[]{new QFilter("id", QCP.in, idList)});
        FlexPanelAp filterPanel = new FlexPanelAp();
        filterPanel.setKey("filterPanelap");
        boolean lengthMoreThenOne = loadedRecords.length > 1;
        int row = 0;
        for (DynamicObject record : loadedRecords) {
            Boolean isFirstOne = row == 0 ? Boolean.TRUE : Boolean.FALSE;
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("FlexPanelApEntityRow_" + record.getString("id"));
            flexPanelAp.setClickable(true);
            String text = record.getString("text");
            // Any non-empty "exist" value other than "1" selects the wording that flags a risk
            // when the conditions do not exist; "1" or empty selects the wording for when they do
            // exist.
            String title = !"1".equalsIgnoreCase(record.getString("exist")) && !StringUtil.isEmpty(record.getString("exist"))
                    ? ResManager.loadKDString("不存在以下情况时判定为风险。", "SamplingResultPlugin_3", "taxc-tctrc-formplugin", new Object[0])
                    : ResManager.loadKDString("存在以下情况时判定为风险。", "SamplingResultPlugin_2", "taxc-tctrc-formplugin", new Object[0]);
            String nametitle = record.getString("title");
            // Inside this branch lengthMoreThenOne is always true, so only row 0 keeps the plain
            // title; with three records, rows 1 and 2 get the "且" (and) prefix, reading as a chain
            // of conditions.
            if (loadedRecords.length > 1) {
                title = lengthMoreThenOne && isFirstOne ? title : String.format(ResManager.loadKDString("且%s", "SamplingResultPlugin_4", "taxc-tctrc-formplugin", new Object[0]), title);
            }
            // Label keys use fieldid, not the record id, so two records sharing a fieldid get
            // labels with the same key.
            LabelAp infoLabelAp = createLabelApTitle("title_" + record.getString("fieldid"), title);
            flexPanelAp.getItems().add(infoLabelAp);
            LabelAp nametitleap = createLabelApNameTitle("nametitle_" + record.getString("fieldid"), nametitle);
            // The inner flex key uses the row position, so it is unique within one page even when
            // fieldids repeat.
            String key = row + "FlexPanelApEntity";
            logger.info("key为:" + key);
            logger.info("text为：" + text);
            FlexPanelAp flex = LabelUtils.createFlex(key, text, nametitleap);
            flexPanelAp.getItems().add(flex);
            logger.info("flexPanelAp.getItems()：" + flexPanelAp.getItems());
            row++;
            // 添加单据头实体行到单据头面板中
            filterPanel.getItems().add(flexPanelAp);
        }
        return filterPanel;
    }

    /**
     * Loads the same records as initFilter, without the "exist" field, only to fill the page
     * cache.
     */
    protected void init(DynamicObject dynamicObject) {
        QFilter filter = new QFilter("resultid", QCP.equals, dynamicObject.get("id"));
        DynamicObjectCollection records = QueryServiceHelper.query("tctrc_result_records", "id", new QFilter[]{filter});
        List<Long> idList = records.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        DynamicObject[] loadedRecords = BusinessDataServiceHelper.load("tctrc_result_records", "id,title,tableid,text,json_tag,fieldid,isrisk,entryentity.index,entryentity.key,entryentity.value",
                new QFilter[]{new QFilter("id", QCP.in, idList)});
        initCache(loadedRecords);
    }

    /**
     * Example: entries (index 1, a=x), (index 1, b=y), (index 2, a=z) become
     * [{"id":"1","a":"x","b":"y"},{"id":"2","a":"z"}] under the record id.
     */
    private void initCache(DynamicObject[] records) {
        IPageCache pageCache = getPageCache();
        Map<String, Map<String, String>> rowByKey = new HashMap<>();
        for (DynamicObject record : records) {
        List<Map<String, String>> list = new ArrayList<>();
        String recordId = record.getString("id");
        DynamicObjectCollection entryentity = record.getDynamicObjectCollection("entryentity");
        // 同一记录中相同 index 的分录合并为一行
        for (DynamicObject dynamicObject : entryentity) {
        String index = dynamicObject.getString("index");
        // Prefixing the record id keeps equal indexes of different records apart in the shared
        // rowByKey map.
        String key = recordId + "-" + index;
        Map<String, String> map = rowByKey.get(key);
        if (map == null) {
        map = new HashMap<>();
        rowByKey.put(key, map);
        map.put("id", index);
        list.add(map);
        }
        // A later entry with the same index and key overwrites the earlier value; an entry key of
        // "id" replaces the index.
        map.put(dynamicObject.getString("key"), dynamicObject.getString("value"));
        }
        pageCache.put(recordId, SerializationUtils.toJsonString(list));
        pageCache.put(record.getString("id") + "-fieldid", record.getString("fieldid"));
        }
        // With no records nothing is made current and no sampling list is opened.
        if (records.length > 0) {
        String recordId = records[0].getString("id");
        pageCache.put(CURRENT_RECORD_ID, recordId);
        openPage(recordId);
        }
        }

    @Override
    public void afterBindData(EventObject e) {

    }
    /**
     * Only the first newly selected row is used, so the event must carry at least one row; its
     * "recordid" value becomes current and "billlistap" is refreshed.
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        Integer row = evt.getNewRows().get(0);
        String recordid = (String) getModel().getValue("recordid", row);
        getPageCache().put(CURRENT_RECORD_ID, recordid);
        getView().updateView("billlistap");
    }
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {

    }
    /**
     * Empty bodies here and in createListColumns and afterBindData, so this plugin adds no
     * behavior at those events.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

}
