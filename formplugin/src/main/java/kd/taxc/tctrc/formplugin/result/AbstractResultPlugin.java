/*
 * Drives a result page for one tctrc_risk_run_result record, whose id arrives as the custom
 * parameter "resultid". afterCreateNewData loads that record, fills the header fields, policy
 * rows, label cards, level text and color, and the visibility of the handling buttons, then hands
 * the record to the subclass through init. Clicks, toolbar items and successful operations open
 * dialogs or handler forms, or run recalculation and undo; both of those write a
 * tctrc_handle_entity history row and call refresh, which reopens the page for the same result.
 * beforeBindData rebuilds the history cards from the newest handle rows, and the numResult field
 * and the page cache keys "labelids" and "numriskresulttype" carry state between steps. The chart
 * and element-series helpers are not called within this class itself.
 */
package kd.taxc.tctrc.formplugin.result;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.element.Element;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.element.Formula;
import kd.taxc.tctrc.common.element.RiskCalSerivce;
import kd.taxc.tctrc.common.element.RiskElementSqlService;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.CalUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.LabelUtils;
import kd.taxc.tctrc.common.util.ListUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.PageShowCommon;
import kd.taxc.tctrc.common.util.biz.RiskDealUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Subclasses supply init, which afterCreateNewData and closedCallBack call once the shared fields
 * are set. The class also serves as the hyperlink listener for the policies grid, so
 * hyperLinkClick receives its link clicks.
 */
public abstract class AbstractResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * 运行结果实体
     */
    protected static final String ENTITY_RUN_RESULT = "tctrc_risk_run_result";

    /**
     * 政策依据分录标识
     */
    private static final String ENTRY_RULE = "policies";

    /**
     * 风险类型数值型编码
     */
    private static final String RISK_TYPE_NUMBER = "1";

    /**
     * 标签详情控件标识
     */
    private static final String CHECK_DETAIL_FLEX = "checkdetailflex";

    /**
     * 标签图标控件标识
     */
    private static final String VECTOR_SHOW = "vectorap_show";

    /**
     * 标签控件标识
     */
    private static final String CHECK_DETAIL_TAG = "checkdetailtag";

    /**
     * 合并面板flex控件标识
     */
    private static final String CLOSE_DETAIL_FLEX = "closedetailflex";

    /**
     * 合并面版控件标识
     */
    private static final String CLOSE_DETAIL_TAG = "closedetailtag";

    /**
     * 合并面板图标控件标识
     */
    private static final String VECTOR_HIDE = "vectorap_hide";

    /**
     * 风险提示
     */
    private static final String RISK_DESC_ALL = "riskdescall";

    /**
     * 处理人聊天图标
     */
    private static final String KEY_VECTORAP1 = "vectorap1";

    /**
     * 风险等级
     */
    private static final String RISK_LEVEL = "risklevel";

    /**
     * 待处理
     */
    private static final String WAIT_STATUS = "0";

    /**
     * 已处理
     */
    private static final String HANDLED_STATUS = "1";

    /**
     * 转交处理
     */
    private static final String TRANSMIT_STATUS = "2";

    /**
     * 风险结果与阈值的比较结果
     */
    private int numResult;

    protected static final String ELEMENT_DESC = "elementdesc";

    /**
     * Resolved for each plugin instance, so it follows the current user's language.
     */
    protected final String ELEMENT_DESC_NO = getNoExistMsg();

    private static final String KEY_ENTRY = "handles";

    /**
     * Callback id passed with the undo confirmation; confirmCallBack acts only when the closed
     * message box carries this id and the answer is Yes.
     */
    private static final String UN_DO_CALL_BACK = "undocallback";

    /**
     * Static so it can run in the initializer of ELEMENT_DESC_NO; the text comes from ResManager
     * under key AbstractResultPlugin_22 of the taxc-tctrc-formplugin resource group.
     */
    private static String getNoExistMsg() {
        return ResManager.loadKDString("暂无描述信息。", "AbstractResultPlugin_22", "taxc-tctrc-formplugin",
                new Object[0]);
    }

    /**
     * 单据初始化
     *
     * @param riskRunResult
     */
    protected abstract void init(DynamicObject riskRunResult);

    {
        // Starts the threshold comparison at 0, the value compareTo returns for equal numbers,
        // until setBmValueLabel or getOlderResultMap stores a real result.
        numResult = 0;
    }

    /**
     * 风险等级map
     */
    private final Map<String, String> RISK_LEVEL_MAP = new HashMap<String, String>() {
        {
            // Keys are the rlevel ids stored on a run result: "1" to "3" give the high, medium and
            // low risk texts, "4" the calculation-error text and "5" the no-risk text. Because
            // this is an instance field, the texts load in the language of the user who opens the
            // page, and displayRiskLevelPicture compares against those same texts.
            put("5", ResManager.loadKDString("无风险", "AbstractResultPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
            put("1", ResManager.loadKDString("高风险", "AbstractResultPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
            put("2", ResManager.loadKDString("中风险", "AbstractResultPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            put("3", ResManager.loadKDString("低风险", "AbstractResultPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
            put("4",
                    ResManager.loadKDString("计算错误", "AbstractResultPlugin_16", "taxc-tctrc-formplugin", new Object[0]));
        }
    };

    /**
     * 等级颜色
     */
    private static final Map<String, String> RISK_COLOR = new HashMap<String, String>() {
        {
            // Only levels "0" to "3" have a color. For "4", "5" or an unknown id the lookup gives
            // null, and afterCreateNewData sends that null as the level label color.
            put("0", "#e5e5e5");
            put("1", "#ff5656");
            put("2", "#ffcc66");
            put("3", "#00bf00");
        }
    };

    /**
     * Builds a title label with 14 px font, 3 px vertical and 20 px horizontal padding and dark
     * text; unlike createLabelApTitle, it sets no width and no background.
     */
    protected LabelAp createLabelApNameTitle(String fieldid, String title) {
        LabelAp lable = LabelUtils.createTitleLabel(fieldid, title, null);
        lable.setFontSize(14);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("3px"); // 上padding
        padding.setBottom("3px");// 下padding
        padding.setLeft("20px");// 左padding
        padding.setRight("20px"); // 右padding
        style.setPadding(padding);
        lable.setStyle(style);
        lable.setForeColor("#212121");

        return lable;
    }

    /**
     * Same base as createLabelApNameTitle but with 6 px vertical padding, a fixed 1300 px width
     * and a light grey background, so it renders as a wide section bar.
     */
    protected LabelAp createLabelApTitle(String fieldid, String title) {
        LabelAp lable = LabelUtils.createTitleLabel(fieldid, title, null);
        lable.setFontSize(14);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("6px"); // 上padding
        padding.setBottom("6px");// 下padding
        padding.setLeft("20px");// 左padding
        padding.setRight("20px"); // 右padding
        style.setPadding(padding);
        lable.setStyle(style);
        lable.setForeColor("#212121");
        lable.setWidth(new LocaleString("1300px"));

        lable.setBackColor("#F5F5F5");
        return lable;
    }

    /**
     * Plain body label at 16 px, kept apart from the next control only by a 5 px bottom margin; no
     * padding or colors are set.
     */
    protected LabelAp createLabelAp(String fieldid, String title) {
        LabelAp lable = LabelUtils.createLabel(fieldid, title, null);
        lable.setFontSize(16);
        Style style = new Style();
        Margin margin = new Margin();

        margin.setBottom("5px");
        style.setMargin(margin);
        lable.setStyle(style);

        return lable;
    }

    /**
     * Wires the toolbar to itemClick, the chat icon and the listed keys to click, and the policies
     * grid links to hyperLinkClick. The click method in this class acts only on vectorap1,
     * handleview, policydetail and labelaptitle; clicks on the other registered keys pass through
     * it without any branch being taken.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        //处理人聊天图标
        Vector vectorIcon = this.getView().getControl(KEY_VECTORAP1);
        vectorIcon.addClickListener(this);
        // 政策依据分录超链接监听
        EntryGrid entryGrid = this.getControl(ENTRY_RULE);
        entryGrid.addHyperClickListener(this);
        this.addClickListeners(new String[]{CHECK_DETAIL_FLEX, VECTOR_SHOW, CHECK_DETAIL_TAG, CLOSE_DETAIL_FLEX,
                CLOSE_DETAIL_TAG, VECTOR_HIDE, "checkdetailflex1", "checkdetailtag1", "vectorap_show1",
                "closedetailflex1", "closedetailtag1", "vectorap_hide1", "handleview", "policydetail",
                "labelaptitle"});
    }

    /**
     * Runs when the page data is created. The subclass init call comes last, so it finds the
     * common fields already set from the loaded run result.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //风险基本信息展示
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object result = map.get("resultid");
        // Without a "resultid" parameter the page stays empty and init is never called.
        if (result == null) {
            return;
        }

        //查询结果“tctrc_risk_run_result”
        long resultId = (long) result;
        // The (long) cast above needs the parameter to be a boxed Long, otherwise it throws
        // ClassCastException. loadSingle then reads the full result record, including the
        // referenced risk definition used below.
        DynamicObject riskRunResultDynamicObject = BusinessDataServiceHelper.loadSingle(resultId,
                ENTITY_RUN_RESULT);
        //系统更新时间
        DynamicObject person = riskRunResultDynamicObject.getDynamicObject("lastupdateby");
        // The page shows the run time as the last update time, formatted with hours, minutes and
        // seconds. The updater shows the user's name, or an empty string when none is set.
        this.getModel().setValue("lastupdatetime", DateUtils.formatHMS(riskRunResultDynamicObject.getDate("runtime")));
        //更新人
        this.getModel().setValue("lastupdateby", null == person ? "" : person.get("name"));
        //风险定义信息
        DynamicObject riskDefineDynamicObject = riskRunResultDynamicObject.getDynamicObject("risk");
        // When the result has no risk definition, number, name, tax types, calculation type,
        // threshold or picture, policies and labels are all skipped. Handling status, dates,
        // organization, description and level below are still filled.
        if (null != riskDefineDynamicObject) {
            this.getModel().setValue("number", riskDefineDynamicObject.getString("number"));
            this.getModel().setValue("numberid", riskDefineDynamicObject.getString("id"));
            this.getModel().setValue("name", riskDefineDynamicObject.getString("name"));
            //税种
            DynamicObjectCollection taxTypes = riskDefineDynamicObject.getDynamicObjectCollection("taxtypemul");
            // Each tax type row points to base data through fbasedataid, and the names are joined
            // with ";". Two types named A and B show as "A;B", and an empty collection gives an
            // empty string.
            this.getModel().setValue("taxtypetext", taxTypes.stream().map(v -> {
                return v.getDynamicObject("fbasedataid").getString("name");
            }).collect(Collectors.joining(";")));
            this.getModel().setValue("caltype", riskDefineDynamicObject.getString("caltype"));
            this.getModel().setValue("caltypetext",
                    TimeDeviatedEnum.getMsgByDeviatedType(riskDefineDynamicObject.getString("caltype")));
            String riskType = riskDefineDynamicObject.getString("risktype");
            //如果是数值型
            if (RISK_TYPE_NUMBER.equals(riskType)) {
                setBmValueLabel(riskRunResultDynamicObject, riskDefineDynamicObject);
            } else {
                displayRiskLevelPicture(riskRunResultDynamicObject);
            }
            //法律依据
            displayPolicies(riskDefineDynamicObject);

            //风险标签
            DynamicObjectCollection labelentity = riskDefineDynamicObject.getDynamicObjectCollection("labelentity");
            // Label ids are stored as one comma-joined string in the page cache under "labelids";
            // for example, ids 101 and 102 become "101,102". refreshLabelEntity reads that key
            // back and splits on ",", so both places must keep the same separator.
            String labelids = labelentity.stream().map(l -> {
                return l.getDynamicObject("labelid").getString("id");
            }).collect(Collectors.joining(","));
            this.getPageCache().put("labelids", labelids);
            refreshLabelEntity();
        }
        //处理状态
        displayHandleStatus(riskRunResultDynamicObject);
        //开始日期
        this.getModel().setValue("startdate", riskRunResultDynamicObject.get("startdate"));
        //结束日期
        this.getModel().setValue("enddate", riskRunResultDynamicObject.get("enddate"));
        //日期范围
        this.getModel().setValue("datestring", riskRunResultDynamicObject.getString("datestring"));
        //运行组织
        this.getModel().setValue("runorg", riskRunResultDynamicObject.getDynamicObject("runorg"));
        //风险提示
        this.getModel().setValue(RISK_DESC_ALL, riskRunResultDynamicObject.getString("riskdesc"));

        //风险等级
        String riskLevel = riskRunResultDynamicObject.getString("rlevel.id");
        // An rlevel id not in RISK_LEVEL_MAP sets the field to null, which leaves the level text
        // blank.
        this.getModel().setValue(RISK_LEVEL, RISK_LEVEL_MAP.get(riskLevel));
        Map<String, Object> colorMap = new HashMap<>();
        // The font color "fc" and the hover style get the same value, so the level text keeps its
        // color on hover.
        String color = RISK_COLOR.get(riskLevel);
        colorMap.put("fc", color);
        colorMap.put("hoverClass", color);
        this.getView().updateControlMetadata(RISK_LEVEL, colorMap);

        // Called last so the subclass sees a model that is already filled; closedCallBack calls
        // init again after a handler form submits.
        init(riskRunResultDynamicObject);
    }

    /**
     * 处理状态
     */
    public void displayHandleStatus(DynamicObject risk) {
        // Visibility depends first on the level and then on the status. An empty level, level "5"
        // or level "4" hides every status tag and the handle, transmit and undo buttons, leaving
        // only recalculation. Otherwise, status "0" shows the waiting tag, "1" shows only undo,
        // and "2" shows the transmitting tag with undo and recalculation. Any other status changes
        // nothing. Controls not named in a branch keep their earlier visibility, so handle and
        // transmit keep their state in the "0" and "2" branches.
        String handleStatus = risk.getString("status");
        String risklevel = risk.getString("rlevel.id");
        List<String> risklevels = Arrays.asList("5", "4");
        if (EmptyCheckUtils.isEmpty(risklevel) || risklevels.contains(risklevel)) {
            this.getView().setVisible(Boolean.FALSE, "waitstatus", "transmitting", "handled");
            this.getView().setVisible(Boolean.FALSE, "handle", "transmit", "undo");
            this.getView().setVisible(Boolean.TRUE, "recal");
        } else if (WAIT_STATUS.equals(handleStatus)) {
            this.getView().setVisible(Boolean.TRUE, "waitstatus", "recal");
            this.getView().setVisible(Boolean.FALSE, "transmitting");
            this.getView().setVisible(Boolean.FALSE, "handled", "undo");
        } else if (HANDLED_STATUS.equals(handleStatus)) {
            this.getView().setVisible(Boolean.FALSE, "waitstatus");
            this.getView().setVisible(Boolean.FALSE, "transmitting", "transmit", "handle", "recal");
            this.getView().setVisible(Boolean.TRUE, "undo");
        } else if (TRANSMIT_STATUS.equals(handleStatus)) {
            this.getView().setVisible(Boolean.FALSE, "waitstatus");
            this.getView().setVisible(Boolean.TRUE, "transmitting", "undo", "recal");
            this.getView().setVisible(Boolean.FALSE, "handled");
        }
    }

    /**
     * 法律规范
     *
     * @param risk
     */
    public void displayPolicies(DynamicObject risk) {
        // Appends one row per policy without clearing the entry first, so it is meant to run once
        // on a freshly created page. The article text is kept in policyarticles for the
        // policydetail dialog, and the url is kept for hyperLinkClick.
        DynamicObjectCollection policies = risk.getDynamicObjectCollection("policies");
        for (DynamicObject policy : policies) {
            int index = this.getModel().createNewEntryRow("policies");
            this.getModel().setValue("policiesname", policy.get("policiesname"), index);
            this.getModel().setValue("policiesurl", policy.get("policiesurl"), index);
            this.getModel().setValue("policyarticles", policy.getString("policyarticles"), index);
        }
    }

    /**
     * 风险图片
     *
     * @param dynamicObject
     */
    public void displayRiskLevelPicture(DynamicObject dynamicObject) {
        // The id is first turned into its localized text and then matched against the same
        // resource texts, so both sides are in one language. An id not in the map gives null; null
        // matches none of the first five branches, and the last condition is true for null, so the
        // swy_fx5 image is used.
        String riskLevel = RISK_LEVEL_MAP.get(dynamicObject.getString("rlevel.id"));
        String imageUrl = null;
        if (ResManager.loadKDString("无风险", "AbstractResultPlugin_0", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_fxjbgw_223_223.png";

        } else if (ResManager.loadKDString("高风险", "AbstractResultPlugin_1", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_fxjbg_223_223.png";

        } else if (ResManager.loadKDString("中风险", "AbstractResultPlugin_2", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_fxjbgz_223_223.png";

        } else if (ResManager.loadKDString("低风险", "AbstractResultPlugin_3", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_fxjbgd_223_223.png";

        } else if (ResManager.loadKDString("计算错误", "AbstractResultPlugin_16", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_jccw_223_223.png";
        } else if (!ResManager.loadKDString("无风险", "AbstractResultPlugin_0", "taxc-tctrc-formplugin", new Object[0])
                .equals(riskLevel)) {
            imageUrl = "/images/pc/emotion/swy_fx5_223_223.png";
        }
        // The picture changes by pushing a new imageKey into the riskimage control's metadata, not
        // through a model field.
        Map<String, Object> imageUrlMap = new HashMap<>();
        imageUrlMap.put("imageKey", imageUrl);
        this.getView().updateControlMetadata("riskimage", imageUrlMap);
    }

    /**
     * 数值型风险标签、风险比对、风险阈值、风险情况
     *
     * @param dynamicObject
     * @param risk
     */
    public void setBmValueLabel(DynamicObject dynamicObject, DynamicObject risk) {
        // labelap6 shows the threshold bmvalue with four decimals, so 0.5 shows as "0.5000"; a
        // null label control is skipped.
        Label bmValueLabel = this.getView().getControl("labelap6");
        BigDecimal bmValue = risk.getBigDecimal("bmvalue");
        if (bmValueLabel != null) {
            bmValueLabel.setText(new DecimalFormat("0.0000").format(bmValue));
        }
        /*-----------------------------错误信息处理，显示在label中-----------------------------*/
        Label valueLabel = this.getView().getControl("labelap4");
        // labelap4 shows the stored result string, reparsed through BigDecimalUtil, with four
        // decimals under DecimalFormat's default half-even rounding; for example, "0.123456" shows
        // as "0.1235". A null result string clears the label text.
        String riskResultStr = dynamicObject.getString("result");
        BigDecimal riskResult = BigDecimalUtil.toBigDecimal(riskResultStr);
        if (valueLabel != null && riskResultStr != null) {
            valueLabel.setText(new DecimalFormat("0.0000").format(riskResult));
        } else if (valueLabel != null && riskResultStr == null) {
            valueLabel.setText(null);
        }

        // compareTo gives -1, 0 or 1 and ignores scale: a result of 0.62 against a threshold of
        // 0.5 gives 1, and 0.5 against 0.50 gives 0.
        numResult = riskResult.compareTo(bmValue);

        // Cached as a string such as "1" or "-1" under numriskresulttype, so later readers of the
        // page cache get the comparison without recomputing it.
        this.getPageCache().put("numriskresulttype", String.valueOf(numResult));
    }

    /**
     * 刷新标签分录
     */
    private void refreshLabelEntity() {
        // Clears the label entry before rebuilding, so repeated calls do not stack duplicate rows;
        // with no cached ids the whole entry is hidden instead. Each row's labelid is set from one
        // id string, and its card is colored by row position.
        String labelids = this.getPageCache().get("labelids");
        if (StringUtils.isNotEmpty(labelids)) {
            String[] ids = labelids.split(",");
            //先删除原数据
            this.getModel().deleteEntryData("labelentity");

            for (int i = 0; i < ids.length; i++) {
                int index = this.getModel().createNewEntryRow("labelentity");
                this.getModel().setValue("labelid", ids[i], index);
                setBackGroundColor(index);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "labelentity");
        }
    }

    /**
     * 设置背景颜色
     *
     * @param index
     */
    private void setBackGroundColor(int index) {
        // Alternates card colors by row index: even rows (0, 2, ...) keep #5F7FEB and odd rows (1,
        // 3, ...) get #2EC6C8. The color goes straight to the client as the bc property of the
        // cardentryflexpanelap14 panel in that row, through setCustomProperties on labelentity, so
        // it is not kept in the model. The cast needs the view's IClientViewProxy service to be a
        // ClientViewProxy.
        Map<String, Object> propertiesMap = new HashMap<>();
        Map<String, Object> pmap = new HashMap<>();
        //判断奇偶
        String color = "#5F7FEB";
        if (index % 2 == 1) {
            color = "#2EC6C8";
        }
        propertiesMap.put("bc", color);
        pmap.put("cardentryflexpanelap14", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod("labelentity", "setCustomProperties", new Object[]{index, pmap});
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control's key; the handles and policies branches act on
        // whichever entry row is current when the click arrives.
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if (StringUtils.equals(sourceKey, KEY_VECTORAP1)) {
            //与处理记录中的处理人发起聊天
            int index = this.getModel().getEntryCurrentRowIndex("handles");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("handles", index);
            QFilter[] filters = {new QFilter("id", "=", Long.parseLong(entryRowEntity.getString("creatorid")))};

            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name,useropenid", filters);
            Object openId = users[0].getString("useropenid");
            Map<String, Object> chatParams = new HashMap<>();
            chatParams.put("oid", openId);
            IClientViewProxy clientView = this.getView().getService(IClientViewProxy.class);
            // The user's open id is sent to the client as parameter oid of the chatToYZJ_PC
            // action.
            clientView.addAction("chatToYZJ_PC", chatParams);
        } else if (StringUtils.equals(sourceKey, "handleview")) {
            Map<String, Object> customMap = new HashMap<>();
            // Opens tctrc_handle_history modally for the handleid of the current handles row,
            // passing this plugin to PageShowCommon.showForm along with the view.
            int index = this.getModel().getEntryCurrentRowIndex("handles");
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("handles", index);
            customMap.put("id", entryRowEntity.getString("handleid"));
            PageShowCommon.showForm(ShowType.Modal, "tctrc_handle_history", this.getView(), customMap, this);
        } else if (StringUtils.equals(sourceKey, "policydetail")) {
            //政策依据条文
            int index = this.getModel().getEntryCurrentRowIndex("policies");
            // The caption is built with String.format, putting the policy name into the localized
            // pattern AbstractResultPlugin_18. The article text goes to tctrc_policy_dialog as
            // custom parameter msg.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("policies", index);

            String msg = entryRowEntity.getString("policyarticles");
            String caption = String.format(
                    ResManager.loadKDString("依据%s", "AbstractResultPlugin_18", "taxc-tctrc-formplugin", new Object[0]),
                    entryRowEntity.getString("policiesname"));
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tctrc_policy_dialog");
            param.setCaption(caption);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("msg", msg);
            this.getView().showForm(param);
        } else if (StringUtils.equals(sourceKey, "labelaptitle")) {
            //风险提示
            String msg = (String) this.getModel().getValue("riskdescall");
            // Reuses the policydetail dialog form to show the whole risk description held in
            // riskdescall, under the localized caption AbstractResultPlugin_19.
            String caption = ResManager.loadKDString("风险提示", "AbstractResultPlugin_19", "taxc-tctrc-formplugin", new Object[0]);
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tctrc_policy_dialog");
            param.setCaption(caption);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("msg", msg);
            this.getView().showForm(param);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only operations whose result reports success are routed. The recal and undo keys run
        // server logic here, and the four handler keys open a form.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("donothingrecal".equals(args.getOperateKey())) {
                reCal();

            } else if ("donothingundo".equals(args.getOperateKey())) {
                undo();
            } else if ("donothingnormal".equals(args.getOperateKey())
                    || "donothingrisk".equals(args.getOperateKey())
                    || "donothingtransmit".equals(args.getOperateKey())
                    || "donothingguide".equals(args.getOperateKey())) {
                // 去掉"donothing"前缀得到处理类型编码
                String typeKey = args.getOperateKey().substring(9);
                // The prefix is nine characters, so "donothingtransmit" yields code "transmit" and
                // "donothingguide" yields "guide". The enum looked up by that code decides which
                // form openHandler shows.
                RiskHandlerEnum riskHandlerEnum = RiskHandlerEnum.getEnumByCode(typeKey);
                openHandler(riskHandlerEnum);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The history item is matched against RiskHandlerEnum.HISTORY's code and opens through the
        // same openHandler path as the operation buttons; "refresh" reopens the page through
        // refresh.
        String key = evt.getItemKey();
        if (evt.getItemKey().equals(RiskHandlerEnum.HISTORY.getCode())) {
            RiskHandlerEnum riskHandlerEnum = RiskHandlerEnum.getEnumByCode(evt.getItemKey());
            openHandler(riskHandlerEnum);
        } else if ("refresh".equals(key)) {
            refresh();
        }
    }

    /**
     * 重新计算
     */
    private void reCal() {
        // Reruns the risk for this result and records the rerun. The result row is loaded first to
        // check that it exists and that the org check for its run org passes. Only then is the
        // full record reloaded to take a snapshot of the previous outcome; calRisk values then
        // overwrite the stored fields, and both records are saved.
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        Object result = customMap.get("resultid");
        QFilter qFilter = new QFilter("id", "=", result);
        DynamicObject[] collection = BusinessDataServiceHelper.load(
                "tctrc_risk_run_result",
                "id,risk,status,transmit,runorg,startdate,enddate,lastupdateby,runtime,rlevel,riskscore,riskdesc,result,isdenominatorzero,isemptyfield,dealresult,json,datestring,caltype",
                new QFilter[]{qFilter});
        // When no row exists for the id, the same disabled-risk tip used below is shown and
        // nothing is saved.
        if (null == collection || collection.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("风险已被禁用，不能重新计算。", "AbstractResultPlugin_23", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        //判断纳税人权限
        if (OrgCheckUtil.checkById(this.getView(), collection[0].getString("runorg.id"), "tctrc", "tctrc_risk_run_list")) {
            return;
        }
        long resultId = (long) result;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);
        // The previous result is captured before the loop overwrites json and result, so the
        // history row keeps the outcome as it stood before this rerun.
        Map<String, Object> olderResultMap = getOlderResultMap(dynamicObject);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctrc_handle_entity");
        DynamicObject riskHandleDynmicObject = new DynamicObject(mainEntityType);
        // Result 4 with type rgcl is what beforeBindData turns into the rerun text in the history
        // cards.
        riskHandleDynmicObject.set("result", 4);
        riskHandleDynmicObject.set("riskresult",
                "null".equals(olderResultMap.get("json")) ? getFormatNoValueString() : olderResultMap.get("json"));
        riskHandleDynmicObject.set("type", "rgcl");
        riskHandleDynmicObject.set("time", new Date());
        riskHandleDynmicObject.set("handler", RequestContext.get().getUserId());
        riskHandleDynmicObject.set("resultid", result);
        // The filter names one id. A disabled risk returns inside this loop before either save
        // below runs.
        for (DynamicObject resultObj : collection) {
            DynamicObject risk = resultObj.getDynamicObject("risk");
            //风险如果被禁用，判断提示
            String enable = risk.getString("enable");
            // enable is compared case-insensitively with BooleanEnum.YES's code, and it must be
            // non-null for this call.
            if (!enable.equalsIgnoreCase(BooleanEnum.YES.getCode())) {
                this.getView().showTipNotification(ResManager.loadKDString("风险已被禁用，不能重新计算。", "AbstractResultPlugin_23", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }
            String risknumber = risk.getString("number");
            String risktype = risk.getString("risktype");
            String orgid = resultObj.getString("runorg.id");
            String startdate = resultObj.getString("startdate");
            String enddate = resultObj.getString("enddate");
            //==日期赋值
            setDateStrByCalTypeSingle(resultObj, startdate, enddate);
            // 重新计算
            Map<String, String> calResult = RiskCalSerivce.calRisk(String.valueOf(result),
                    ElementSqlService.queryAllEnableEleInfoMap(), risktype, orgid,
                    risknumber, startdate, startdate, enddate);
            // Fields are copied from calRisk's string map, and any key the map lacks becomes null
            // on the record.
            resultObj.set("json", calResult.get("json"));
            resultObj.set("lastupdateby", RequestContext.get().getUserId());
            resultObj.set("runtime", new Date());
            // 获取风险等级
            resultObj.set("rlevel", calResult.get("risklevel"));
            //风险分数
            resultObj.set("riskscore", calResult.get("riskscore"));

            //风险提示
            resultObj.set("riskdesc", calResult.get("riskdesc"));
            //计算结果保存
            resultObj.set("result", calResult.get("result"));
            // This check and the one below run after rlevel and riskdesc were copied. A zero
            // denominator or an empty field therefore overrides the computed level with "4", the
            // calculation-error level, and blanks the description. Moving them before the copies
            // would let calRisk's values win.
            if ("true".equals(calResult.get("isDenominatorZero"))) {
                resultObj.set("isdenominatorzero", Boolean.TRUE);
                //计算错误
                resultObj.set("rlevel", "4");
                //风险提示置为空
                resultObj.set("riskdesc", "");
            } else {
                resultObj.set("isdenominatorzero", Boolean.FALSE);
            }
            if ("true".equals(calResult.get("isEmptyField"))) {
                resultObj.set("isemptyfield", Boolean.TRUE);
                //计算错误
                resultObj.set("rlevel", "4");
                //风险提示置为空
                resultObj.set("riskdesc", "");
            } else {
                resultObj.set("isemptyfield", Boolean.FALSE);
            }
            // An empty entry in filterFieldValueList also marks isemptyfield true, but unlike the
            // isEmptyField flag it leaves rlevel and riskdesc as computed. A list holding "a" and
            // "" sets the flag at the second entry and stops looking.
            List<String> filterFieldValueList = ListUtils.stringToList(calResult.get("filterFieldValueList"));
            if (filterFieldValueList != null) {
                for (String filterFieldValue : filterFieldValueList) {
                    if (StringUtils.isEmpty(filterFieldValue)) {
                        resultObj.set("isemptyfield", Boolean.TRUE);
                        break;
                    }
                }
            }
            // A result whose status equals DealStatusEnum.CHANING's code keeps that status. Any
            // other status goes back to TO_DO, so a handled result becomes pending again after a
            // rerun.
            if (!DealStatusEnum.CHANING.getCode().equalsIgnoreCase(resultObj.getString("status"))) {
                resultObj.set("status", DealStatusEnum.TO_DO.getCode());
            }
            // dealresult is reset to "1" on each rerun.
            resultObj.set("dealresult", "1");
        }
        // The rerun record is saved only after the disabled-risk check, with the new result.
        SaveServiceHelper.save(new DynamicObject[]{riskHandleDynmicObject});
        // The history row is saved before the result itself, and refresh then reopens the page to
        // show the recalculated level.
        SaveServiceHelper.save(collection);
        refresh();

    }

    public void setDateStrByCalTypeSingle(DynamicObject resultObj, String startdate, String enddate) {
        // Parses the stored start and end strings and lets CalUtils.getCalDate split that range by
        // the result's caltype. Each date map that comes back is passed in order to
        // RiskService.setDateStrByCalType with the same resultObj, before reCal saves that record.
        String caltype = resultObj.getString("caltype");
        Date startdatedate = DateUtils.stringToDate(startdate);
        Date enddatedate = DateUtils.stringToDate(enddate);
        List<Map<String, Date>> dateList = CalUtils.getCalDate(caltype, startdatedate, enddatedate);
        for (Map<String, Date> dateMap : dateList) {
            RiskService.setDateStrByCalType(caltype, dateMap, resultObj);
        }

    }

    /**
     * Checks the result before asking for confirmation, running RiskDealUtil.undoCheck on each
     * loaded row. The status set here is on objects this method never saves; confirmCallBack
     * reloads the row and does the real reset only after the user answers Yes.
     */
    private void undo() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object result = map.get("resultid");

        QFilter qFilter = new QFilter("id", "=", result);
        DynamicObject[] collection = BusinessDataServiceHelper.load("tctrc_risk_run_result",
                "id,risk,status,transmit", new QFilter[]{qFilter});
        // With no matching row there is nothing to undo, and no confirmation is shown.
        if (null == collection || collection.length == 0) {
            return;
        }

        for (DynamicObject dynamicObject : collection) {
            // 校验数据是否满足条件
            RiskDealUtil.undoCheck(dynamicObject);
            dynamicObject.set("status", DealStatusEnum.TO_DO.getCode());
        }

        // The listener sends the answer to confirmCallBack under UN_DO_CALL_BACK, and the box
        // offers only OK and Cancel.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UN_DO_CALL_BACK, this);
        this.getView().showConfirm(ResManager.loadKDString("“取消处理”后的风险数据可以重新录入处理指引也可以重新计算，确定继续取消吗？",
                        "AbstractResultPlugin_24", "taxc-tctrc-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Acts only on the undo confirmation answered Yes. The row is loaded again here, set to
        // TO_DO and saved; cancelundo then writes the cancel history row, and refresh reopens the
        // page.
        if (UN_DO_CALL_BACK.equals(event.getCallBackId())
                && event.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            Object result = map.get("resultid");

            QFilter qFilter = new QFilter("id", "=", result);
            DynamicObject[] collection = BusinessDataServiceHelper.load("tctrc_risk_run_result",
                    "id,risk,status,transmit", new QFilter[]{qFilter});
            if (null == collection || collection.length == 0) {
                return;
            }
            for (DynamicObject dynamicObject : collection) {
                dynamicObject.set("status", DealStatusEnum.TO_DO.getCode());
            }
            SaveServiceHelper.save(collection);
            // cancelundo takes an array, so the single id is wrapped; that id must be a Long for
            // the cast inside it.
            Object[] arr = {result,};
            cancelundo(arr);
            refresh();
        }
    }

    public static void cancelundo(Object[] ids) {
        // Writes one tctrc_handle_entity row per given id, each stamped with the current user,
        // result "5" and type rgcl, which beforeBindData shows as the cancel text. The current
        // json or numeric result is copied into riskresult, so the history keeps the value at the
        // moment of cancelling. All rows go out in one save call.
        long userId = RequestContext.get().getCurrUserId();

        List<DynamicObject> list = new ArrayList<>(5);
        DynamicObjectCollection dynamicObjectsResult = QueryServiceHelper
                .query("tctrc_risk_run_result", "id,json,result,risk.risktype",
                        new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});

        // Groups the queried rows by id so each input id finds its own rows; only the first row of
        // a group is read.
        Map<Long, List<DynamicObject>> resultRowsById = dynamicObjectsResult.stream()
                .collect(Collectors.groupingBy(s -> s.getLong("id")));
        for (Object id : ids) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_entity");
            dynamicObject.set("handler", userId);
            dynamicObject.set("result", "5");
            dynamicObject.set("time", new Date());
            dynamicObject.set("resultid", id);
            dynamicObject.set("type", "rgcl");
            // Each id must be a boxed Long for this cast and for the map lookup. An id with no
            // result row still gets a history row, just without riskresult.
            long resultId = (long) id;
            if (resultRowsById.containsKey(resultId)) {
                String riskType = resultRowsById.get(resultId).get(0).getString("risk.risktype");
                // Numeric risks (type "1") keep the plain result value, and other types keep the
                // json text.
                if (RISK_TYPE_NUMBER.equals(riskType)) {
                    dynamicObject.set("riskresult", resultRowsById.get(resultId).get(0).get("result"));
                } else {
                    dynamicObject.set("riskresult", resultRowsById.get(resultId).get(0).get("json"));
                }
            }
            list.add(dynamicObject);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 打开处理界面
     */
    public void openHandler(RiskHandlerEnum riskHandlerEnum) {
        // Opens the handler form named by the enum for this result. RiskDealUtil.checkRecord runs
        // on the loaded record before anything is shown. The form receives resultid plus the
        // entries from getOlderResultMap: json, runorg and, for numeric risks, numriskresulttype.
        Map<String, Object> customMap = new HashMap<>();
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object result = map.get("resultid");
        customMap.put("resultid", result);
        long resultId = (long) result;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resultId, ENTITY_RUN_RESULT);
        RiskDealUtil.checkRecord(dynamicObject, riskHandlerEnum);
        // 加入上一次计算的结果信息
        customMap.putAll(getOlderResultMap(dynamicObject));
        PageShowCommon.showForm(ShowType.Modal, riskHandlerEnum.getFormId(), this.getView(), customMap, this);
    }

    /**
     * 获取最近一次计算的结果
     *
     * @param dynamicObject
     */
    private Map<String, Object> getOlderResultMap(DynamicObject dynamicObject) {
        // Builds the previous-result values handed to handler forms and to reCal; with no risk
        // definition the map is empty.
        Map<String, Object> customMap = new HashMap<>();

        DynamicObject risk = dynamicObject.getDynamicObject("risk");
        if (null != risk) {
            String riskType = risk.getString("risktype");
            if (RISK_TYPE_NUMBER.equals(riskType)) {
                // The threshold comes from the page's bmvalue field, not from the stored record.
                // When resultshow is "2", it first goes through BigDecimalUtil.divideObject with
                // 100 and 2, so a field value of 15 becomes 0.15, and a stored result of 0.12 then
                // compares as -1.
                BigDecimal bmValue = BigDecimalUtil.toBigDecimal(this.getView().getModel().getValue("bmvalue"));
                String resultshow = dynamicObject.getDynamicObject("risk").getString("resultshow");
                if ("2".equals(resultshow)) {
                    bmValue = BigDecimalUtil.divideObject(bmValue, 100, 2);
                }

                // 计算、比较结果
                BigDecimal riskResult = BigDecimalUtil.toBigDecimal(dynamicObject.getString("result"));
                // The comparison is also written to the numResult field, replacing the value
                // setBmValueLabel stored for the page.
                numResult = riskResult.compareTo(bmValue);

                customMap.put("numriskresulttype", String.valueOf(numResult));
                // For numeric risks, json carries the plain result string, so receivers read one
                // key whatever the risk type.
                customMap.put("json", dynamicObject.getString("result"));
            } else {
                customMap.put("json", dynamicObject.getString("json"));
            }
            customMap.put("runorg", dynamicObject.getLong("runorg.id"));
        }
        return customMap;
    }

    /**
     * 更新风险结果
     */
    private void refresh() {
        // 根据风险的风险类型动态显示风险结果
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Reopens the result page so its fields are rebuilt from the database. The form id depends
        // on the risk type: "1" gives tctrc_resultview_number, "2" gives
        // tctrc_resultview_sampling, and anything else gives tctrc_resultview_verify.
        Object resultId = map.get("resultid");
        QFilter filter = new QFilter("id", "=", resultId);
        // queryOne reads only the four fields needed to choose the form and fill its parameters.
        DynamicObject result = QueryServiceHelper.queryOne(ENTITY_RUN_RESULT,
                "risk.risktype,risk.id,runorg.id,risk.name",
                new QFilter[]{filter});

        FormShowParameter param = new FormShowParameter();
        // 获取mainPageId
        String mainPageId = (String) map.get("mainPageId");

        Map<String, Object> customParams = new HashMap<>(4);
        String risktype = result.getString("risk.risktype");

        if (RISK_TYPE_NUMBER.equals(risktype)) {
            // 数值型
            param.setFormId("tctrc_resultview_number");
        } else if ("2".equals(risktype)) {
            // 抽查型
            param.setFormId("tctrc_resultview_sampling");
        } else {
            param.setFormId("tctrc_resultview_verify");
        }
        // 【传参：风险基本信息】
        param.setPageId(mainPageId);
        // The new form takes the mainPageId received by this page as its page id. Its parameters
        // carry the same resultid, the risk id under "number", the run org id, the risk name, the
        // user id as a string and datasource "0".
        customParams.put("resultid", resultId);
        Long numberId = result.getLong("risk.id");
        String orgid = result.getString("runorg.id");
        String riskname = result.getString("risk.name");
        String userId = RequestContext.get().getUserId();
        customParams.put("user", String.valueOf(userId));
        customParams.put("number", numberId);
        customParams.put("datasource", "0");
        customParams.put("orgid", orgid);
        customParams.put("riskname", riskname);
        param.setCustomParams(customParams);
        // Shown as a new main tab, after which the refresh operation is invoked on this view.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reacts only to the listed handler forms, and only when the returned map has a "submited"
        // entry. The view is then updated and the result record reloaded, so init and
        // displayHandleStatus redraw the parts that handling changes; header fields set in
        // afterCreateNewData are not recomputed here.
        String actionId = closedCallBackEvent.getActionId();
        List<String> actionids = Arrays.asList("tctrc_risk_normal", "tctrc_risk_transmit", "tctrc_risk_risk",
                "tctrc_risk_evaluation", "tctrc_handle_riskresult", "tctrc_risk_guide");
        if (actionids.contains(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // The return data must be a HashMap; any other map type fails this cast.
                HashMap<String, Object> returnMap = (HashMap<String, Object>) returnData;

                if (returnMap.get("submited") != null) {
                    this.getView().updateView();

                    Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
                    Object result = map.get("resultid");
                    if (result == null) {
                        return;
                    }

                    //查询结果“tctrc_risk_run_result”
                    long resultId = (long) result;
                    DynamicObject riskResultDynamicObject = BusinessDataServiceHelper.loadSingle(resultId,
                            ENTITY_RUN_RESULT);

                    init(riskResultDynamicObject);

                    //处理状态
                    displayHandleStatus(riskResultDynamicObject);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row index selects that row's policiesurl, which the view opens as given.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String policiesurl = (String) this.getModel().getValue("policiesurl", rowIndex);
        this.getView().openUrl(policiesurl);
    }

    /**
     * 初始化图表
     *
     * @param datas
     * @param name
     */
    public void initChart(Map<String, List> datas, String name, String control, boolean isRateDisplay) {
        // Draws one smooth line from a map shaped like getElementsByPeriod's output: "result"
        // values, "period" labels and optional "isEmptyField" flags in matching positions.
        // Clearing first lets the same chart control be redrawn.
        PointLineChart chart = this.getControl(control); //这个可根据控件key来获取控件。

        chart.clearData();
        List<BigDecimal> resultList = datas.get("result");
        List<String> periodList = datas.get("period");
        List<String> isEmptyFieldList = datas.get("isEmptyField");
        List<String> periodsNewList = new ArrayList<>();
        // Where a flag is "true", the period label gets a space and the no-data text appended;
        // without a flag list the labels are used unchanged. The loop walks the flag list, so
        // periodList needs at least as many entries.
        if (isEmptyFieldList != null) {
            for (int i = 0; i < isEmptyFieldList.size(); i++) {
                if ("true".equals(isEmptyFieldList.get(i))) {
                    periodsNewList.add(periodList.get(i) + " " + getFormatNoValueString());
                } else {
                    periodsNewList.add(periodList.get(i));
                }
            }
        } else {
            periodsNewList = periodList;
        }

        BigDecimal[] values;
        // Rate values are multiplied by 100 without rescaling, so 0.1234 becomes 12.3400. Other
        // values are rounded half-up to four decimals, so 1.23456 becomes 1.2346.
        if (isRateDisplay) {
            List<BigDecimal> results = new LinkedList<>();
            for (BigDecimal val : resultList) {
                results.add(val.multiply(new BigDecimal("100")));
            }
            values = results.toArray(new BigDecimal[resultList.size()]);
        } else {
            List<BigDecimal> scaledResults = resultList.stream().map(b -> {
                return b.setScale(4, BigDecimal.ROUND_HALF_UP);
            }).collect(Collectors.toList());
            values = scaledResults.toArray(new BigDecimal[resultList.size()]);
        }

        // The Y axis is created before the series and the X axis after it; in rate mode the Y axis
        // name is " % ".
        createCategoryAxis(chart, false, isRateDisplay);        //创建Y轴
        LineSeries lineSeries = createLineSeries(chart, "", values);
        lineSeries.setSmooth(true);    //开启线条平滑

        Axis xAxis = createCategoryAxis(chart, true, isRateDisplay);
        // The categories are the adjusted labels, one per value and in the same order.
        xAxis.setCategorys(periodsNewList);
        chart.setMargin(Position.left, "20");    //设置图表外边距
        chart.setMargin(Position.right, "20");
        chart.setName(new LocaleString(name));       //设置图表标题
        chart.setTitleAlign(XAlign.center, YAlign.top);
        chart.setShowTooltip(true);                    //设置展示提示框。默认不显示。
        chart.refresh();                            //一定要调用refresh，否则刚设置的属性值不会被真正更新到控件上去显示。
    }

    /**
     * Creates the chart's line series with fixed item and line colors and a third color set
     * through setColor; initChart passes an empty name.
     */
    private LineSeries createLineSeries(Chart chart, String name, BigDecimal[] values) {
        LineSeries series = chart.createLineSeries(name);    //创建一个折线序列
        series.setData(values);                        //设置数据
        series.setSmooth(true);
        series.setItemColor("#3F83F2");
        series.setLineColor("#3F83F2");
        series.setColor("#73DCDD");
        return series;
    }

    /**
     * An X axis is a category axis and a Y axis a value axis. Both get their tick marks hidden
     * with interval 0 and an axis line colored #999999.
     */
    private Axis createCategoryAxis(Chart chart, boolean isX, boolean isRateType) {
        Axis axis = null;
        String yAxisName = (isRateType) ? " % " : "";
        if (isX) {
            axis = chart.createXAxis("", AxisType.category);    //创建一个类目轴
        } else {
            axis = chart.createYAxis(yAxisName, AxisType.value);            //创建一个数值轴
        }
        Map<String, Object> axisTick = new HashMap<String, Object>();

        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#999999");
        return axis;
    }

    /**
     * The color is nested as axisLine, then lineStyle, then color, and set as the axis's axisLine
     * property.
     */
    private void setLineColor(Axis axis, String color) {
        Map<String, Object> axisLineMap = new HashMap<String, Object>();
        Map<String, Object> lineStyleMap = new HashMap();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * @param runOrg      纳税人id
     * @param elementCode 要素编码
     * @param calType     计算类型
     * @param startDate   起始时间
     * @param endDate     结束时间
     * @param diffMonth   月份偏移量
     * @return
     */
    @SuppressWarnings("rawtypes")
    public Map<String, List> getElementsByPeriod(long runOrg, String elementCode, String calType, Date startDate, Date endDate,
                                                 int diffMonth) {
        // Builds a series of element values for the periods leading up to startDate, with each
        // period shifted back by diffMonth months. calType picks monthly (12 points), quarterly
        // (4), half-year (2) or, for any other value, yearly (2) windows. The result holds
        // matching "period", "result" and "isEmptyField" lists.
        RiskElementSqlService elementSqlService = new RiskElementSqlService();
        Map<String, String> valueMap = new HashMap<>();
        List<Map<String, String>> periodsList = new ArrayList<>();
        List<String> periodList = new ArrayList<>();
        List<BigDecimal> resultList = new ArrayList<>();
        List<String> isEmptyFieldList = new ArrayList<>();
        // 结果数据：期间、取值、是否空字段列表
        Map<String, List> mapResult = new HashMap<>();
        // 按月份过滤
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Monthly: the calendar moves back 12 months, and the loop adds one month before each use,
        // so points run from 11 months before startDate's month up to that month. Each point is
        // shifted back by diffMonth for both its label and its query range, which runs from the
        // shifted date to the last day of its month.
        if (TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType().equals(calType)) {
            // 最近月份统计前12个月
            calendar.add(Calendar.MONTH, -12);
            for (int i = 0; i < 12; i++) {
                calendar.add(Calendar.MONTH, 1);
                if (i == 0) {
                    DateUtils.format(calendar.getTime());
                }
                Date date = calendar.getTime();
                Date deviationDate = DateUtils.addMonth(date, -diffMonth);
                String period = DateUtils.formatMonth(deviationDate);
                String periodStart = DateUtils.format(deviationDate);
                String periodEnd = DateUtils.format(DateUtils.getLastDateOfMonth(deviationDate));
                periodList.add(period);
                // 起始日期
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", periodStart);
                periodMap.put("endDate", periodEnd);
                periodsList.add(periodMap);

            }
            // All twelve ranges go to the database in one query.
            List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg), elementCode,
                    periodsList);
            if (CollectionUtils.isNotEmpty(elements)) {
                Map<String, String> isEmptyFieldMap = new HashMap<>(16);
                for (Element element : elements) {
                    // Keys by the yyyy-MM of the shifted period queried, so they match the period
                    // labels built above.
                    String key = DateUtils.format(DateUtils.stringToDate(element.getStartData()), "yyyy-MM");
                    String value = element.getValue();
                    String isEmptyField = element.getIsEmptyField();
                    valueMap.put(key, value);
                    isEmptyFieldMap.put(key, isEmptyField);
                }
                // Values are read back by period label. A period with no value gets 0 and a null
                // flag, and values that are present are rounded half-up to four decimals.
                for (String s : periodList) {
                    String periodValue = valueMap.get(s);
                    String isEmptyField = isEmptyFieldMap.get(s);
                    if (periodValue != null) {
                        resultList.add(BigDecimalUtil.toBigDecimal(periodValue).setScale(4, BigDecimal.ROUND_HALF_UP));
                    } else {
                        resultList.add(BigDecimalUtil.toBigDecimal(0));
                    }
                    isEmptyFieldList.add(isEmptyField);
                }
            }
        } else if (TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType().equals(calType)) {
            // Maps a two-digit month to its quarter label, so month "05" gives "Q2".
            Map<String, String> quarterStr = new HashMap<String, String>() {
                {
                    put("01", "Q1");
                    put("02", "Q1");
                    put("03", "Q1");
                    put("04", "Q2");
                    put("05", "Q2");
                    put("06", "Q2");
                    put("07", "Q3");
                    put("08", "Q3");
                    put("09", "Q3");
                    put("10", "Q4");
                    put("11", "Q4");
                    put("12", "Q4");
                }
            };
            // Quarterly: the calendar moves back 9 months, and each pass covers three months,
            // giving four windows that start 9, 6, 3 and 0 months before startDate. The query
            // range uses the unshifted dates; only the label uses the date shifted by diffMonth.
            calendar.add(Calendar.MONTH, -9);
            for (int i = 0; i < 4; i++) {
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.MONTH, 3);
                String end = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -1));
                // The label needs the formatted date to begin with the year and then the month,
                // separated by "-".
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                String month = timeStr[1];

                // 起始日期
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                // The end becomes the last day of the month before the next window's start, so a
                // window runs from its start date through the end of its third month.
                end = DateUtils.getLastDateOfMonthStr(DateUtils.stringToDate(end), "yyyy-MM-dd");
                periodMap.put("endDate", end);
                // 查询该季度的要素值

                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg),
                        elementCode, new ArrayList<Map<String, String>>() {
                            {
                                add(periodMap);
                            }
                        });

                // All element values returned for the window are summed, and the flag is the last
                // element's. A window with no elements gives 0 and a null flag.
                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP));
                // The label is year, "-" and quarter, taken from the shifted start; a shifted
                // start in month "11" gives the year followed by "-Q4".
                periodList.add(year + "-" + quarterStr.get(month));
            }
        } else if (TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType().equalsIgnoreCase(calType)) {
            // Half-year: two six-month windows, one starting 6 months before startDate and one at
            // startDate, each ending on the last day of the month before the next window.
            calendar.add(Calendar.MONTH, -6);
            for (int i = 0; i < 2; i++) {
                // 获取起始日期
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.MONTH, 6);
                // 起始日期
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                periodMap.put("endDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(calendar.getTime(), -1))));

                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg),
                        elementCode, new ArrayList<Map<String, String>>() {
                            {
                                add(periodMap);
                            }
                        });

                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP));
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                // Months 7 to 12 of the shifted start give the second-half text and months 1 to 6
                // the first-half text; year and half are then put into the localized year pattern
                // AbstractResultPlugin_31.
                String half = Integer.parseInt(timeStr[1]) >= 7 ? ResManager.loadKDString("下半", "AbstractResultPlugin_20", "taxc-tctrc-formplugin", new Object[0])
                        : ResManager.loadKDString("上半", "AbstractResultPlugin_21", "taxc-tctrc-formplugin", new Object[0]);
                periodList.add(String.format(ResManager.loadKDString("%s年", "AbstractResultPlugin_31", "taxc-tctrc-formplugin", new Object[0]), year + half));
            }
        } else {
            // Any other calType is treated as yearly: two twelve-month windows, one starting a
            // year before startDate and one at startDate, each labeled by the year of its shifted
            // start through the same year pattern.
            calendar.add(Calendar.YEAR, -1);
            for (int i = 0; i < 2; i++) {
                // 获取起始日期
                String start = DateUtils.format(calendar.getTime());
                String startStr = DateUtils.format(DateUtils.addMonth(calendar.getTime(), -diffMonth));
                calendar.add(Calendar.YEAR, 1);
                // 起始日期
                Map<String, String> periodMap = new HashMap<>();
                periodMap.put("startDate", start);
                periodMap.put("endDate", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.addMonth(calendar.getTime(), -1))));

                List<Element> elements = elementSqlService.queryElementValue(String.valueOf(runOrg),
                        elementCode, new ArrayList<Map<String, String>>() {
                            {
                                add(periodMap);
                            }
                        });

                BigDecimal bigDecimal = BigDecimal.ZERO;
                String isEmptyField = null;
                for (Element element : elements) {
                    bigDecimal = bigDecimal.add(BigDecimalUtil.toBigDecimal(element.getValue()));
                    isEmptyField = element.getIsEmptyField();
                }
                isEmptyFieldList.add(isEmptyField);
                resultList.add(bigDecimal.setScale(4, BigDecimal.ROUND_HALF_UP));
                String[] timeStr = startStr.split("-");
                String year = timeStr[0];
                periodList.add(String.format(ResManager.loadKDString("%s年", "AbstractResultPlugin_31", "taxc-tctrc-formplugin", new Object[0]), year));
            }
        }
        // These keys match what initChart reads.
        mapResult.put("isEmptyField", isEmptyFieldList);
        mapResult.put("period", periodList);
        mapResult.put("result", resultList);
        return mapResult;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Rebuilds the history card entry on each bind, clearing it first so rows do not pile up.
        // Up to 8 handle records of this result are loaded newest first, and each one with a
        // handler becomes one card with the user's picture, name, time, type and description.
        IDataModel model = this.getModel();
        model.deleteEntryData("handles");
        CardEntry cardEntry = this.getControl("handles");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("resultid") == null) {
            return;
        }
        // The parameter must be a boxed Long for this cast; resultid is then compared as a string
        // in the filter.
        long resultId = (long) customParams.get("resultid");
        QFilter resultFilter = new QFilter("resultid", "=", String.valueOf(resultId));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctrc_handle_entity", "id", new QFilter[]{resultFilter},
                "time desc", 8);
        if (dynamicObjects.isEmpty()) {
            return;
        }
        Long[] pkIdArr = new Long[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++) {
            pkIdArr[i] = dynamicObjects.get(i).getLong("id");
        }

        String fields = "id,handler,result,time,type,entryentity.suggestion,transmit";
        // Loads the records with the fields needed for display, using the same filter, order and
        // limit of 8 as the query above.
        DynamicObject[] handleRecords = BusinessDataServiceHelper.load("tctrc_handle_entity", fields,
                new QFilter[]{resultFilter}, "time desc", 8);
        for (int ii = 0; ii < handleRecords.length; ii++) {
            DynamicObject handler = handleRecords[ii].getDynamicObject("handler");
            DynamicObject transmit = handleRecords[ii].getDynamicObject("transmit");
            // A record with no handler adds no card.
            if (handler != null) {
                // Reads the handler's user record through the cache for its picture, id and name.
                DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(handler.getLong("id"), "bos_user");
                String transmitStr = null;
                if (null != transmit) {
                    transmitStr = transmit.getString("name");
                }
                int i = this.getModel().createNewEntryRow("handles");
                if (!ObjectUtils.isEmpty(creator.get("picturefield"))) {
                    model.setValue("picturefield", creator.getString("picturefield"), i);
                }
                String desc = handleRecords[ii].getString("result");
                String descStr;
                // Result codes map to texts: "2" handled as normal, "3" handled as risk, "4"
                // rerun, "5" cancel. An empty code with a transmit user gives the hand-over
                // pattern filled with that user's name, and anything else gives the generic
                // handled text.
                if ("2".equals(desc)) {
                    descStr = ResManager.loadKDString("处理成正常状态", "AbstractResultPlugin_13", "taxc-tctrc-formplugin", new Object[0]);
                } else if ("3".equals(desc)) {
                    descStr = ResManager.loadKDString("处理成风险状态", "AbstractResultPlugin_14", "taxc-tctrc-formplugin", new Object[0]);
                } else if ("4".equals(desc)) {
                    descStr = ResManager.loadKDString("重新运行风险", "AbstractResultPlugin_25", "taxc-tctrc-formplugin", new Object[0]);
                } else if ("5".equals(desc)) {
                    descStr = ResManager.loadKDString("取消处理", "AbstractResultPlugin_30", "taxc-tctrc-formplugin", new Object[0]);
                } else if (EmptyCheckUtils.isEmpty(desc) && EmptyCheckUtils.isNotEmpty(transmitStr)) {
                    descStr = String.format(ResManager.loadKDString("转交给%s处理", "AbstractResultPlugin_26", "taxc-tctrc-formplugin", new Object[0]), transmitStr);
                } else {
                    descStr = ResManager.loadKDString("处理了风险", "AbstractResultPlugin_15", "taxc-tctrc-formplugin", new Object[0]);
                }
                model.setValue("handleid", handleRecords[ii].getString("id"), i);
                model.setValue("creatorid", creator.getString("id"), i);
                model.setValue("createname", creator.getString("name"), i);
                model.setValue("createtime", DateUtils.formatHMS(handleRecords[ii].getDate("time")), i);

                DynamicObjectCollection entryentity = handleRecords[ii].getDynamicObjectCollection("entryentity");
                String type = handleRecords[ii].getString("type");
                model.setValue("handletype", type, i);
                // Type sdjs shows the first suggestion line when one exists, type rgcl shows the
                // text chosen above, and any other type leaves desc empty.
                if ("sdjs".equals(type)) {
                    if (entryentity.size() > 0) {
                        model.setValue("desc", entryentity.get(0).getString("suggestion"), i);
                    }
                } else if ("rgcl".equals(type)) {
                    model.setValue("desc", descStr, i);
                }
            }
        }
        // Hides the top separators on the card at index 0 and the bottom separators on the card at
        // index 9.
        cardEntry.setChildVisible(false, 0, "line");
        cardEntry.setChildVisible(false, 0, "gapline");
        cardEntry.setChildVisible(false, 9, "lastline");
        cardEntry.setChildVisible(false, 9, "line2");
    }

    /**
     * Builds a control key from parts joined by "_&". A formula of type "1" with code ABC, at
     * index 3 and with isBottom true, gives "label_&bottom_&ABC_&3"; any other type with isBottom
     * false at index 3 gives "label_&bottomno_&3". The trailing index keeps keys distinct when a
     * code repeats.
     */
    protected String createElementLableKey(Formula formula, int index, boolean isBottom) {
        boolean isElement = formula.getType().equals("1");
        String prefix = "label_&";
        if (isBottom) {
            prefix += "bottom_&";
        } else {
            prefix += "bottomno_&";
        }
        if (isElement) {
            prefix += (formula.getCode() + "_&");
        }
        prefix += index;
        return prefix;
    }

    /**
     * Deletes from the container each control whose key is listed, comma-separated, under
     * cacheKeys in the page cache; an absent or empty entry deletes nothing. The cache entry
     * itself stays as it is.
     */
    protected void doClearOldControl(Container container, String cacheKeys) {
        String keys = this.getPageCache().get(cacheKeys);
        if (StringUtils.isNotEmpty(keys)) {
            for (String key : keys.split(",")) {
                container.deleteControls(key);
            }
        }
    }

    /**
     * Uses the key as both id and key of a centered label. A clickable label shows text and value
     * on two lines separated by CRLF, in 12 px blue text inside a 1 px rounded border with
     * padding; a non-clickable one shows only the text. Both get 3 px side margins and a 10 px
     * bottom margin.
     */
    protected LabelAp createLabel(String key, String text, String value, boolean clickable) {
        LabelAp stageLabelAp = new LabelAp();
        stageLabelAp.setId(key);
        stageLabelAp.setKey(key);
        stageLabelAp.setAlignSelf("center");
        stageLabelAp.setTextAlign("center");

        Style style = new Style();

        if (clickable) {
            stageLabelAp.setName(new LocaleString(text + "\r\n" + value));
            stageLabelAp.setForeColor("#5E80EB");
            stageLabelAp.setClickable(true);
            stageLabelAp.setFontSize(12);

            Border border = new Border();
            border.setBottom("1px solid #5582F3");
            border.setLeft("1px solid #5582F3");
            border.setRight("1px solid #5582F3");
            border.setTop("1px solid #5582F3");

            style.setBorder(border);

            Padding padding = new Padding();
            padding.setTop("3px");
            padding.setBottom("3px");
            padding.setLeft("10px");
            padding.setRight("10px");

            style.setPadding(padding);

            Margin margin = new Margin();

            margin.setLeft("3px");
            margin.setRight("3px");
            margin.setBottom("10px");

            style.setMargin(margin);

            stageLabelAp.setRadius("4px");
            stageLabelAp.setStyle(style);

        } else {
            stageLabelAp.setName(new LocaleString(text));

            Margin margin = new Margin();

            margin.setLeft("3px");
            margin.setRight("3px");
            margin.setBottom("10px");

            style.setMargin(margin);
            stageLabelAp.setStyle(style);
        }
        return stageLabelAp;
    }

    /**
     * 无值时显示的文本，结果是 “无数据”
     *
     * @return
     */
    protected String getFormatNoValueString() {
        // Also used by initChart and reCal when a period or a stored result has no data.
        return ResManager.loadKDString("无数据", "AbstractResultPlugin_28", "taxc-tctrc-formplugin", new Object[0]);
    }

    /**
     * 资源中获取当前计算周期无数据的提示信息
     *
     * @return
     */
    protected String getCalNoValueMessage() {
        // Loaded under key AbstractResultPlugin_29 for display when a calculation period has no
        // matching data.
        return ResManager.loadKDString("当前计算周期没有符合条件的数据。", "AbstractResultPlugin_29", "taxc-tctrc-formplugin", new Object[0]);
    }

    /**
     * 展示计算时无数据的提示
     *
     * @param view
     */
    protected void showMessage(IFormView view) {
        // Shows the default no-data message through the two-argument overload.
        showMessage(view, getCalNoValueMessage());
    }

    /**
     * 展示自定义信息
     *
     * @param view
     * @param message
     */
    protected void showMessage(IFormView view, String message) {
        // When EmptyCheckUtils judges the view empty, no notification is shown.
        if (EmptyCheckUtils.isNotEmpty(view)) {
            view.showTipNotification(message);
        }
    }
}
