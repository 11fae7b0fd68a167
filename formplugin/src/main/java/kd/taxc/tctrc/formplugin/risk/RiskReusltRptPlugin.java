/*
 * Builds a report that counts risk run results (tctrc_risk_run_result) over a date range and shows
 * them as one card per risk or per run organisation, depending on the "totalbase" field, plus a
 * detail grid. Before each query, beforeQuery caches the risk levels as JSON in the page cache,
 * removes grid columns, and rebuilds the card entry. It then points the report filter at the pkids
 * of the selected card. Clicking a card narrows the report to that card's ids and refreshes, using
 * the page-cache keys "isFirst" and "selectrow" to keep the selection across the refresh. Clicking
 * a grid hyperlink opens tctrc_handle_list rows for the matching risk, organisation, dates and,
 * for risklevelN columns, level.
 */
package kd.taxc.tctrc.formplugin.risk;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.taxc.tctrc.common.entity.risk.RiskResultCardInfoBean;
import kd.taxc.tctrc.common.entity.risk.SortBean;
import kd.taxc.tctrc.common.enums.QueryContainerEnum;
import kd.taxc.tctrc.common.enums.SumColEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.KdToolUtils;
import kd.taxc.tctrc.common.util.PermissionUtils;
import kd.taxc.tctrc.common.util.biz.BizCommomUtil;
import kd.taxc.tctrc.common.util.biz.RiskLevelUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述: 风险频率统计
 */
public class RiskReusltRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, SelectRowsEventListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(RiskReusltRptPlugin.class);

    /**
     * Number of risk-level slots on each card and in the bean: the fields
     * risktotalcard0..risktotalcard9 and the bean properties risklevel0..risklevel9 are addressed
     * by this index.
     */
    private static final Integer RISK_LEVEL_COUNT = 10;

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // The default period runs from the first date of the current year to the current moment;
        // afterCreateNewData sets the same pair.
        getView().getModel().setValue("cstartdate", DateUtils.getFirstDateOfYear(new Date()));
        getView().getModel().setValue("cenddate", new Date());
    }
    
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
    }

    
    /**
     * Hides the split container until the first query; beforeQuery makes it visible again.
     */
    public void afterCreateNewData(EventObject e) {
        getView().getModel().setValue("cstartdate", DateUtils.getFirstDateOfYear(new Date()));
        getView().getModel().setValue("cenddate", new Date());
        getView().setVisible(Boolean.FALSE, new String[]{"splitcontainerap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // 设置默认组织
        initDefaultOrg();
    }

    /**
     * Narrows the report to the clicked card and keeps that card selected. The refresh re-runs
     * beforeQuery and initCard, which reads "selectrow" to reselect the card instead of resetting
     * the filter to card 0.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        DynamicObject entrydata = getModel().getEntryEntity("tctrc_risk_run_result").get(evt.getRow());
        // pkids holds the card's result ids joined with commas by doInitCard.
        String[] pkidarr = entrydata.getString("pkids").split(",");
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("id", "in", KdToolUtils.stringToLong(pkidarr)));
        getQueryParam().getFilter().setQFilters(qFilters);

        // The flag alternates: one call stores the row and refreshes, and the next call only
        // clears both keys without refreshing. The filter set above is applied on either call.
        if (null != getPageCache().get("isFirst")) {
            getPageCache().remove("isFirst");
            getPageCache().remove("selectrow");
        } else {
            getPageCache().put("isFirst", "1");
            getPageCache().put("selectrow", String.valueOf(evt.getRow()));
            getView().refresh();
        }

    }

    /**
     * @描述: 设置默认组织
     */
    private void initDefaultOrg() {
        List<Long> defaultOrgIds = getDefaultOrgIds();
        if (CollectionUtils.isEmpty(defaultOrgIds)) {
            // A null value means no organisation restriction, which getDefaultOrgIds returns when
            // the user has permission for all organisations.
            getView().getModel().setValue("runorgsbak", null);
        } else {
            getView().getModel().setValue("runorgsbak", defaultOrgIds.toArray());
        }
    }

    /**
     * Mirrors the runorgs selection into runorgsbak before it changes. An empty selection falls
     * back to the permitted-organisation default. The new value may arrive either as a
     * LinkedHashMap keyed by organisation id or as an Object[] of ids.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("runorgs")) {
            if (ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {
                initDefaultOrg();
                return;
            }
            // For a map value, only its keys, the organisation ids, are copied.
            if (e.getChangeSet()[0].getNewValue() instanceof LinkedHashMap) {
                LinkedHashMap orgMap = (LinkedHashMap) e.getChangeSet()[0].getNewValue();
                Set<Long> orgIds = orgMap.keySet();
                getView().getModel().setValue("runorgsbak", orgIds.toArray());
            } else {
                // Any value that is neither empty nor a LinkedHashMap is cast to Object[]. An
                // empty array is treated like an empty value.
                Object[] orgids = (Object[]) e.getChangeSet()[0].getNewValue();
                if (EmptyCheckUtils.isEmpty(orgids)) {
                    initDefaultOrg();
                } else {
                    getView().getModel().setValue("runorgsbak", orgids);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the grid hyperlinks, the toolbar, the F7 pickers for runorgs and risks, and the
        // card entry's row selection and click events to this plugin.
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");

        MulBasedataEdit org = this.getView().getControl("runorgs");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);

        BasedataEdit risk = this.getView().getControl("risks");
        risk.addBeforeF7SelectListener(this::riskAddBeforeF7SelectListener);

        CardEntry cardEntry = this.getView().getControl("tctrc_risk_run_result");
        cardEntry.addSelectRowsListener(this);
        cardEntry.addRowClickListener(this);
    }

    /**
     * Returns the ids of permitted organisations, or null when the user may see every
     * organisation, so callers treat null or empty as "do not filter by organisation".
     */
    public List<Long> getDefaultOrgIds() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            return hasPermOrgResult.getHasPermOrgs();
        }
        return null;
    }

    /**
     * Uses the organisations picked in runorgs, or falls back to getDefaultOrgIds when none are
     * picked, so the result may be null.
     */
    public List<Long> getOrgIds() {
        DynamicObjectCollection runorg = (DynamicObjectCollection) getView().getModel().getValue("runorgs");
        if (ObjectUtils.isEmpty(runorg)) {
            return getDefaultOrgIds();
        }
        // Each multi-basedata row holds the referenced organisation object at index 1, and its id
        // is collected.
        return BizCommomUtil.getListValByDynamicObjectCollection(runorg, v -> ((DynamicObject) v.get(1)).getLong("id"));

    }

    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        // Passes "40" both as the organisation view scheme number and as the organisation function
        // id for the picker.
        formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
        formShowParameter.getCustomParams().put("orgFuncId", "40");
        formShowParameter.setCaption(ResManager.loadKDString("税务组织", "RiskReusltRptPlugin_6", "taxc-tctrc-formplugin", new Object[]{}));
        List<Long> orgIds = getDefaultOrgIds();
        // With full permission (null) or no permitted organisations (empty), the picker list is
        // left unfiltered.
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        QFilter orgIdsFilter = new QFilter("id", "in", orgIds);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }

    /**
     * 风险select事件
     * @param event
     */
    public void riskAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("选择风险", "RiskReusltRptPlugin_1", "taxc-tctrc-formplugin", new Object[]{}));
        // Offers only risks that have run results in the current period and organisation scope,
        // per getRiskIds.
        List<Long> riskIds = getRiskIds();
        QFilter riskIdsFilter = new QFilter("id", "in", riskIds);
        formShowParameter.getListFilterParameter().getQFilters().add(riskIdsFilter);
    }

    /**
     * Lists the risk ids of run results whose startdate is on or after cstartdate and whose
     * enddate is on or before cenddate. The list holds one entry per result row, so a risk can
     * repeat.
     */
    private List<Long> getRiskIds() {
        List<Long> orgIds = getOrgIds();
        QFilter runorgFilter = new QFilter("runorg", "in", orgIds);
        QFilter startFilter = new QFilter("startdate", ">=", getModel().getValue("cstartdate"));
        QFilter endFilter = new QFilter("enddate", "<=", getModel().getValue("cenddate"));
        // The organisation condition is added only when getOrgIds returns a non-empty list.
        QFilter[] qFilters=CollectionUtils.isEmpty(orgIds)? new QFilter[]{startFilter, endFilter}:new QFilter[]{startFilter, endFilter, runorgFilter};

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctrc_risk_run_result", "risk", qFilters);
        return BizCommomUtil.getListValByDynamicObjectCollection(dynamicObjects, v -> v.getLong("risk"));
    }

    /**
     * Blocks the query until the start date, end date and "totalbase" are filled in, showing a tip
     * for the first one missing.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        Date yearBeginDate = filterInfo.getDate("cstartdate");
        Date yearEndDate = filterInfo.getDate("cenddate");

        if (null == yearBeginDate) {
            getView().showTipNotification(ResManager.loadKDString("请选择分析区间“开始时间”。", "RiskReusltRptPlugin_2", "taxc-tctrc-formplugin", new Object[]{}));
            return false;
        }
        if (null == yearEndDate) {
            getView().showTipNotification(ResManager.loadKDString("请选择分析区间“结束时间”。", "RiskReusltRptPlugin_3", "taxc-tctrc-formplugin", new Object[]{}));
            return false;
        }

        String totalBase = filterInfo.getString("totalbase");
        if (StringUtil.isEmpty(totalBase)) {
            getView().showTipNotification(ResManager.loadKDString("请填写“汇总依据”。", "RiskReusltRptPlugin_4", "taxc-tctrc-formplugin", new Object[]{}));
            return false;
        }

        return true;
    }

    /**
     * The order matters. The risk levels must be cached before initCard and hyperLinkClick read
     * them through getCachedRiskLevels. Saved grid settings are cleared before the columns are
     * trimmed, and initCard sets the report filter before super.beforeQuery runs the query.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // cache 风险等级
        DynamicObjectCollection dyoList = RiskLevelUtils.getRiskLevelDb();
        IPageCache pageCache = getPageCache();
        pageCache.put("riskLevel", SerializationUtils.toJsonString(dyoList));
        //删除配置
        clearUserSetting();
        //创建动态列
        createDynamicCol();
        //初始化风险卡片
        initCard();
        super.beforeQuery(queryParam);
        getView().setVisible(Boolean.TRUE,new String[]{"splitcontainerap"});
    }

    /**
     * Reads back the JSON that beforeQuery stored under "riskLevel" as a list of maps, each with
     * at least an "id". A missing entry raises KDBizException rather than returning an empty list.
     */
    private List<Map<String, Object>> getCachedRiskLevels(IPageCache pageCache) {
        String cacheStr = pageCache.get("riskLevel");
        if (StringUtils.isNotEmpty(cacheStr)) {
            return SerializationUtils.fromJsonString(cacheStr, List.class);
        }
        throw new KDBizException(ResManager.loadKDString("获取风险等级缓存失败", "RiskReusltRptPlugin_8", "taxc-tctrc-formplugin", new Object[]{}));
    }

    /**
     * Rebuilds the card entry. It loads run results in the period that match the query-container
     * filter and the cached level ids, and optionally keeps only results whose risk carries a
     * selected label. It then groups the results by the "totalbase" group field, one card per
     * group, ordered by descending result count. Nothing happens when "totalbase" is empty.
     */
    private void initCard() {
        IPageCache pageCache = getPageCache();
        List<Map<String, Object>> dyoList = getCachedRiskLevels(pageCache);
        Object val = this.getView().getModel().getValue("totalbase");
        if (ObjectUtils.isEmpty(val)) {
            return;
        }
        SumColEnum sumColEnum = SumColEnum.getEnumByCode(String.valueOf(val));

        List<Object> idList = new ArrayList<>(20);
        for (Map<String, Object> stringObjectMap : dyoList) {
            idList.add(stringObjectMap.get("id"));
        }
        // 根据汇总依据和风险等级，获取风险卡片数据
        QFilter filter = new QFilter("startdate", ">=", getModel().getValue("cstartdate")).and("enddate", "<=", getModel().getValue("cenddate")).and(QueryContainerEnum.getQFilter(t -> this.getModel().getValue(t), idList));
        // The loaded fields are only those the grouping and counting use: id, risk, runorg and
        // rlevel.id.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_risk_run_result", "id,risk,runorg,rlevel.id", new QFilter[]{filter});
        List<DynamicObject> data = Arrays.stream(dynamicObjects).collect(Collectors.toList());

        //处理风险标签筛选
        if (!ObjectUtils.isEmpty(this.getModel().getValue("lables"))) {
            // Selected labels are compared by id against each risk label's masterid in
            // labelFilter.
            List<Long> ids = BizCommomUtil.getListValByDynamicObjectCollection((DynamicObjectCollection) this.getModel().getValue("lables"), v -> ((DynamicObject) v.get(1)).getLong("id"));
            // Results without a risk, or whose risk has no label entries, are dropped whenever any
            // label is selected.
            data = data.stream().filter(v -> !ObjectUtils.isEmpty(v.getDynamicObject("risk"))).filter(v -> !ObjectUtils.isEmpty(v.getDynamicObject("risk").getDynamicObjectCollection("labelentity"))).filter(v -> labelFilter(v.getDynamicObject("risk").getDynamicObjectCollection("labelentity"), ids)).collect(Collectors.toList());
        }


        Function<SortBean, RiskResultCardInfoBean> doCreateCardInfoFunc = k -> doCreateCardInfo(k.getValue(), sumColEnum);
        Function<Map.Entry<String, List<DynamicObject>>, SortBean> createSortBeanFunc = m -> new SortBean(m.getKey(), m.getValue(), m.getValue().size());

        // Results whose group field is empty are skipped, so each group passed to doCreateCardInfo
        // is non-empty. For example, groups with sizes 3, 7 and 1 become cards in the order 7, 3,
        // 1.
        List<RiskResultCardInfoBean> cardInfoBeanList = data.stream()
                .filter(v -> !ObjectUtils.isEmpty(v.getDynamicObject(sumColEnum.getGroupField())))
                .collect(Collectors.groupingBy(k -> k.getDynamicObject(sumColEnum.getGroupField()).getString("id")))
                .entrySet().stream()
                .map(createSortBeanFunc)
                .sorted(Comparator.comparing(SortBean::getSize).reversed())
                .map(doCreateCardInfoFunc)
                .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(cardInfoBeanList)) {
            doInitCard(cardInfoBeanList);
            CardEntry cardEntry = this.getControl("tctrc_risk_run_result");
            // 动态初始化卡片个数及选中项
            if (null != getPageCache().get("selectrow")) {
                cardEntry.selectCard(Integer.valueOf(getPageCache().get("selectrow")));//选中上次点击的行
            } else {
                // Without a remembered click, the report shows the first, largest card's results.
                List<QFilter> qFilters = new ArrayList<QFilter>();
                qFilters.add(new QFilter("id", "in", cardInfoBeanList.get(0).getPkids().stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())));
                getQueryParam().getFilter().setQFilters(qFilters);

                cardEntry.selectCard(0);//默认选择第一行
            }

            // 隐藏多余的风险等级字段
            for (int i = dyoList.size(); i < RISK_LEVEL_COUNT; i++) {
                // Hides unused level slots on every card. With 4 cached levels, risktotalcard4
                // through risktotalcard9 are hidden on each card, which is 6 fields per card.
                for (int j = 0; j < cardInfoBeanList.size(); j++) {
                    cardEntry.setChildVisible(false, j, "risktotalcard" + i);
                }
            }

        } else {
            // With no cards, the entry is emptied and the report filter is replaced with id = -1,
            // so the previous card's ids no longer drive the query.
            getModel().deleteEntryData("tctrc_risk_run_result");
            List<QFilter> qFilters = new ArrayList<QFilter>();
            qFilters.add(new QFilter("id", "=", -1L));
            getQueryParam().getFilter().setQFilters(qFilters);

        }
    }

    /**
     * Returns true when any of the risk's label master ids is among the selected ids. For example,
     * labels [5, 7] with selection [7] give true, and a risk with no labels gives false.
     */
    private boolean labelFilter(DynamicObjectCollection labelEntity, List<Long> ids) {
        List<Long> labelids = labelEntity.stream().map(v -> v.getDynamicObject("labelid").getLong("masterid")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(labelids)) {
            return false;
        }
        for (Long selectLabelID : ids) {
            if (labelids.contains(selectLabelID)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Replaces all card rows with one row per bean, in list order, so a row index matches the card
     * index used by selectCard and entryRowClick.
     */
    private void doInitCard(List<RiskResultCardInfoBean> cardInfoBeanList) {
        this.getModel().deleteEntryData("tctrc_risk_run_result");
        this.getModel().batchCreateNewEntryRow("tctrc_risk_run_result", cardInfoBeanList.size());
        int row = 0;
        for (RiskResultCardInfoBean bean : cardInfoBeanList) {
            this.getModel().setValue("index", row + 1, row);
            // Stored as comma-joined text because entryRowClick splits this field back into ids.
            this.getModel().setValue("pkids", bean.getPkids().stream().collect(Collectors.joining(",")), row);
            this.getModel().setValue("title", bean.getTitle(), row);
            this.getModel().setValue("risktotalcard", bean.getRisktotal(), row);
            // Each level count is read through reflection. Slot i uses the getter of the bean
            // property "risklevel" + i, so the bean needs readable risklevel0 to risklevel9.
            for (int i = 0; i < RISK_LEVEL_COUNT; i++) {
                PropertyDescriptor propertyDescriptor = null;
                try {
                    // Any failure to find or invoke a getter is logged and rethrown as
                    // KDBizException, which stops the card build.
                    propertyDescriptor = new PropertyDescriptor("risklevel" + i, RiskResultCardInfoBean.class);
                    this.getModel().setValue("risktotalcard" + i, propertyDescriptor.getReadMethod().invoke(bean), row);
                } catch (Exception e) {
                    logger.error("（风险频率统计）RiskReusltRptPlugin风险等级获取值失败", e);
                    throw new KDBizException(ResManager.loadKDString("风险频率统计风险等级获取值失败。", "RiskReusltRptPlugin_7", "taxc-tctrc-formplugin", new Object[]{}));
                }
            }
            row++;
        }
    }

    /**
     * 单个卡片赋值
     *
     * @param rowList  卡片数据行
     * @param sumColEnum 汇总依据枚举
     * @return 卡片信息
     */
    private RiskResultCardInfoBean doCreateCardInfo(List<DynamicObject> rowList, SumColEnum sumColEnum) {
        // Groups the card's results by level id so that RiskReusltRptQueryPlugin.getriskLevelCount
        // can fill the per-level counts in the returned bean.
        Map<String, List<DynamicObject>> risklevelMap = rowList.stream().collect(Collectors.groupingBy(k -> k.getString("rlevel.id")));
        RiskResultCardInfoBean result = RiskReusltRptQueryPlugin.getriskLevelCount(risklevelMap);
        // rowList is never empty here because it comes from groupingBy, and its group field is
        // non-empty because of the filter in initCard.
        DynamicObject groupObj = (DynamicObject) rowList.get(0).get(sumColEnum.getGroupField());
        String title = groupObj.getString("name");
        // Risk cards get their name formatted into the localized "%s异常" template. Organisation
        // cards use the plain name.
        if (sumColEnum == SumColEnum.RISK) {
            title = String.format(ResManager.loadKDString("%s异常", "RiskReusltRptPlugin_5", "taxc-tctrc-formplugin", new Object[]{}), title);
        }

        result.setTitle(title);
        // Duplicate result ids are removed before they are stored on the card.
        result.setPkids(rowList.stream().map(v -> v.getString("id")).distinct().collect(Collectors.toList()));
        return result;
    }

    /**
     * @描述: 清空用户配置，因为需要动态创建风险等级相关的表头
     */
    private void clearUserSetting() {
        // The key has the form formId_reportlistap_gridConfig, with formId taken from the show
        // parameter's custom params. It is cleared for the current user only.
        String formId = (String) getView().getFormShowParameter().getCustomParams().get("formId");
        String configKey = formId + "_" + "reportlistap" + "_" + "gridConfig";
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
    }

    /**
     * Removes from the report grid every column whose field key is in the remove list of the
     * chosen "totalbase" option. Every column is cast to ReportColumn here.
     */
    private void createDynamicCol() {
        Object val = this.getView().getModel().getValue("totalbase");
        if (ObjectUtils.isEmpty(val)) {
            return;
        }

        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> reportColumnList = listTable.getColumns();
        List<String> removeColList = SumColEnum.getEnumByCode(String.valueOf(val)).getRemoveColList();
        reportColumnList.removeIf(v -> removeColList.contains(((ReportColumn) v).getFieldKey()));
    }

    /**
     * Opens the handle list for one grid cell. The ids are filtered by the row's risk and
     * organisation, by a startdate and an enddate that both fall inside the analysis period, and,
     * for a risklevelN column, by that level.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        DynamicObject rowData = hyperLinkClickEvent.getRowData();

        ListShowParameter param = new ListShowParameter();
        IPageCache pageCache = getPageCache();
        List<Map<String, Object>> dyoList = getCachedRiskLevels(pageCache);
        Object val = this.getView().getModel().getValue("totalbase");
        String riskpkid;
        String runorgpkid;
        // Under the OGR option the cards are organisations, so the card pkid is the organisation
        // and the row pkid is the risk. Otherwise the two swap roles. Both must parse as long
        // values.
        if (SumColEnum.OGR == SumColEnum.getEnumByCode(String.valueOf(val))) {
            riskpkid = rowData.getString("rowpkid");
            runorgpkid = rowData.getString("cardpkid");
        } else {
            riskpkid = rowData.getString("cardpkid");
            runorgpkid = rowData.getString("rowpkid");
        }

        QFilter riskidQ = new QFilter("risk.id", "=", Long.parseLong(riskpkid));
        QFilter runorgQ = new QFilter("runorg.id", "=", Long.parseLong(runorgpkid));
        QFilter startdateQ1 = new QFilter("startdate", ">=", getModel().getValue("cstartdate"));
        // The upper bounds use the cenddate value passed through DateUtils.getLastDateOfDay,
        // whereas initCard and getRiskIds compare with cenddate as stored.
        QFilter enddateQ1 = new QFilter("startdate", "<=", DateUtils.getLastDateOfDay((Date) getModel().getValue("cenddate")));
        QFilter startdateQ2 = new QFilter("enddate", ">=", getModel().getValue("cstartdate"));
        QFilter enddateQ2 = new QFilter("enddate", "<=", DateUtils.getLastDateOfDay((Date) getModel().getValue("cenddate")));

        QFilter allQ = riskidQ.and(runorgQ)
                .and(startdateQ1).and(enddateQ1)
                .and(startdateQ2).and(enddateQ2);

        // Column risklevelN maps to the N-th cached level. Clicking "risklevel2", for example,
        // adds rlevel = the id of the third cached level. Other hyperlink columns add no level
        // condition.
        for (int i = 0; i < dyoList.size(); i++) {
            if (hyperLinkClickEvent.getFieldName().equalsIgnoreCase("risklevel" + i)) {
                allQ = allQ.and(new QFilter("rlevel", "=", dyoList.get(i).get("id")));
                break;
            }
        }

        // Only ids are queried. They are passed as link-query pkids, so the list opened in a new
        // main tab shows exactly these handle-list rows.
        DynamicObjectCollection handleRows = QueryServiceHelper.query("tctrc_handle_list", "id", new QFilter[]{allQ});
        List<Long> pkidList = handleRows.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

        LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(pkidList);
        param.setLinkQueryPkIdCollection(collection);
        param.setBillFormId("tctrc_handle_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    /**
     * Hides every ReportColumn whose caption, in the current locale, starts with the text
     * RiskLevelUtils.getRiskLevel() returns. Other column types are skipped.
     */
    public void afterCreateColumn(CreateColumnEvent event) {
        Set<String> unVisbleField = new TreeSet<>();
        List<AbstractReportColumn> list = event.getColumns();
        Iterator<AbstractReportColumn> abstractReportColumnIterator = list.iterator();
        while (abstractReportColumnIterator.hasNext()) {
            AbstractReportColumn abstractReportColumn = abstractReportColumnIterator.next();
            if (!(abstractReportColumn instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
            String field = reportColumn.getFieldKey();
            LocaleString caption = reportColumn.getCaption();
            if (caption.getLocaleValue().startsWith(RiskLevelUtils.getRiskLevel())) {
                unVisbleField.add(field);
            }
            // Each field is added and removed within the same pass, so the set is empty after
            // every column, and a column is hidden exactly when its caption matched.
            if (unVisbleField.remove(field)) {
                reportColumn.setHide(true);
            }
        }

    }



}
