/*
 * Lets the current user rate one risk result with one of two star levels and optional feedback,
 * kept as a record in tctrc_risk_evaluation_new. Before binding, initEvalution looks up that
 * user's record by creator, the numeric "numberid" field and the "resultid" custom parameter. It
 * caches the record's id in the page cache under "ids", restores the feedback and star icons, and
 * shows the process panels when the process state is "2". Star clicks go to displayStar, which
 * writes "0" or "1" into the stars field. Submit reads that field and the feedback, updates the
 * cached record or inserts a new one, then calls initEvalution again so the page shows what was
 * saved.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.util.RiskEvalutionUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 风险评估
 *
 */
public class RiskNewEvalutionPlugin extends AbstractFormPlugin {

    private static final String RISK_EVALUATION_ENTITY = "tctrc_risk_evaluation_db";
    /**
     * Entity that holds the saved evaluations; its name is also the action id that closedCallBack
     * checks.
     */
    private static final String TCTRC_RISK_EVALUATION_NEW = "tctrc_risk_evaluation_new";
    private static final String STAR_LEVEL = "starlevel";
    private static final String EVALUATION = "evaluation";
    /**
     * Model field holding the chosen star level as "0" (first star) or "1" (second star);
     * btnSubmit saves it as the record's evaluation.
     */
    private static final String STARS = "stars";
    private static final String ADVICE = "advice";
    private static final String NUMBER = "number";
    private static final String RISKCODE = "riskcode";
    private static final String USER = "user";
    private static final String TYPE = "type";
    private static final String ADVICE_INPUT = "adviceinput";
    private static final String KEY_ENTRY = "entryentity";
    private static final String MODIFY_TIME = "modifydatefield";
    private static final String CREATE_TIME = "createdatefield";

    @Override
    public void registerListener(EventObject event) {
        // Star icons come in pairs, a plain one and an "_l" one, and displayStar switches which
        // icon of each pair is visible; only the 11 and 12 pairs have cases in click, so clicks on
        // the other registered icons reach the default branch.
        this.addClickListeners(new String[]{"vectorap11", "vectorap_l11", "vectorap12", "vectorap_l12", "vectorap13", "vectorap_l13", "vectorap14", "vectorap_l14", "vectorap15", "vectorap_l15"});

        this.addClickListeners(new String[]{"vectorap111", "vectorap_l111", "vectorap121", "vectorap_l121", "vectorap131", "vectorap_l131", "vectorap141", "vectorap_l141", "vectorap151", "vectorap_l151"});

        this.addClickListeners(new String[]{"btnsubmit", "btncancel"});
    }

    /**
     * The process panels start hidden and are shown only by displayProcess when a saved record has
     * process state "2".
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        //流程和意见反馈展示
        getView().setVisible(false, "flexpanelap29", "flexpanelap291");
    }

    public void beforeBindData(EventObject event) {
        //初始化 意见反馈、评估、流程、建议
        initEvalution();
    }

    /**
     * 初始化评价建议反馈
     */
    private void initEvalution() {
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        // riskId must be a numeric string because the filter parses it with Long.parseLong; a null
        // or non-numeric value throws before any query runs.
        String riskId = (String) getView().getModel().getValue("numberid");
        //风险结果主表id（从风险代码表获取）
        Long riskResultId = (Long) customMap.get("resultid");
        //获取当前用户
        String userId = RequestContext.get().getUserId();
        //初始化界面
        QFilter filter = new QFilter("creator", "=", Long.parseLong(userId))
                .and(new QFilter("riskcode", "=", Long.valueOf(Long.parseLong(riskId))))
                .and(new QFilter("riskresultfid", "=", String.valueOf(riskResultId)));
        // queryOne yields a single record, so each user is expected to have at most one evaluation
        // per risk code and result; the duplicate check in btnSubmit enforces this on insert.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCTRC_RISK_EVALUATION_NEW, "evaluation,id,feeback,processresult,processcontent,processstate", new QFilter[]{filter});
        // When no record is found the form keeps its defaults and nothing is cached, so a later
        // submit takes the insert path.
        if (dynamicObject == null) {
            return;
        }
        // btnSubmit reads this cached id to decide between updating this record and inserting a
        // new one.
        getPageCache().put("ids", String.valueOf(dynamicObject.get("id")));
        getModel().setValue("adviceinput", dynamicObject.getString("feeback"));//设置我的评价反馈意见（在左）
        String evaluation = dynamicObject.getString("evaluation");
        String processresult = dynamicObject.getString("processresult");
        String processcontent = dynamicObject.getString("processcontent");
        String processstate = dynamicObject.getString("processstate");
        // The stored evaluation is "0" or "1" while displayStar takes 1 or 2, hence the +1: a
        // saved "0" becomes star 1, which writes "0" back and lights the first star; a null or
        // non-numeric value throws NumberFormatException.
        displayStar(Integer.parseInt(evaluation) + 1);
        displayProcess(processresult, processcontent, processstate);

    }

    /**
     * 流程展示
     *
     * @param processresult  流程结果
     * @param processcontent 流程内容
     * @param processstate   流程状态
     */
    private void displayProcess(String processresult, String processcontent, String processstate) {
        // Only state "2" reveals and fills the process panels and hides the buttontool control;
        // the states "0" and "1" that btnSubmit writes leave the page as it is.
        if ("2".equals(processstate)) {
            getView().setVisible(true, "flexpanelap29", "flexpanelap291");
            getView().getModel().setValue("processresult", processresult);
            getView().getModel().setValue("processcontent", processcontent);
            getView().setVisible(false, "buttontool");
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "vectorap11":
            case "vectorap_l11":
                this.displayStar(1);
                break;
            case "vectorap12":
            case "vectorap_l12":
                this.displayStar(2);
                break;
            // riskNumber only fills the one-entry list that drives the save loop; the saved risk
            // code comes from the "number" custom parameter.
            case "btnsubmit":
                String riskNumber = (String) this.getModel().getValue(NUMBER);
                this.btnSubmit(riskNumber);
                break;
            // Cancel only changes panel visibility; the stars and feedback stay in the model, so a
            // later submit still sends them.
            case "btncancel":
                //隐藏我的评价
                this.getView().setVisible(false, "myevaluationflexup");
                this.getView().setVisible(true, "myevaluationflexdown");
                this.getView().setVisible(false, "myevaluationedit");
            default:
                break;
        }
    }

    /**
     * 页面关闭后回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The evaluation is reloaded only when the closing child page was opened with this entity
        // name as its action id.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TCTRC_RISK_EVALUATION_NEW)) {
            initEvalution();
        }
    }

    /**
     * 展示几颗星
     *
     * @param star 星级 starLevel
     */
    public void displayStar(int star) {
        IDataModel model = this.getModel();
        // Star 1 stores "0" and shows vectorap_l11 and vectorap12; star 2 stores "1" and shows
        // vectorap11 and vectorap_l12; any other value changes nothing and the stars field keeps
        // its old value.
        switch (star) {
            case 1:
                model.setValue(STARS, "0");
                this.getView().setVisible(false, "vectorap11", "vectorap_l12");
                this.getView().setVisible(true, "vectorap_l11", "vectorap12");
                break;
            case 2:
                model.setValue(STARS, "1");
                this.getView().setVisible(false, "vectorap_l11", "vectorap12");
                this.getView().setVisible(true, "vectorap11", "vectorap_l12");
                break;
            default:
                break;
        }
    }

    /**
     * 提交按钮事件
     *
     * @param riskNumber 编号
     */
    private void btnSubmit(String riskNumber) {
        //获取前端的数据
        IDataModel model = this.getModel();
        // The checks run in order: the second star ("1") requires feedback, then an empty rating
        // is rejected, so the first star ("0") may be submitted without feedback.
        String starLevel = (String) model.getValue(STARS);
        String advice = (String) model.getValue(ADVICE_INPUT);
        //校验星级和建议是否输入
        if ("1".equals(starLevel) && StringUtils.isEmpty(advice)) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护意见反馈内容。", "RiskNewEvalutionPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isEmpty(starLevel)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先给出评价和建议再提交。", "RiskNewEvalutionPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        //已有评价的id
        String cachedId = getPageCache().get("ids");
        List<String> idList = new ArrayList<>();
        // A missing or blank cached id leaves idList empty, which sends the loop to the insert
        // path.
        if (null != cachedId && 0 < cachedId.trim().length()) {
            idList.add(cachedId);
        }
        DynamicObject dynamicObject = null;

        //获取父页面传的参数
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        // numberList holds exactly one entry, so the loop runs once and pairs it with the cached
        // id at index 0.
        List<String> numberList = new ArrayList<>();
        numberList.add(riskNumber);
        if (CollectionUtils.isEmpty(numberList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中风险再进行评价。", "RiskNewEvalutionPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        //没有已有评价id就insert，有就update
        for (int i = 0; i < numberList.size(); i++) {
            String id = null;
            if (idList != null && i < idList.size()) {
                id = idList.get(i);
            }
            // The process state follows the rating: "0" with no feedback gives "0", while "0" with
            // feedback or any "1" gives "1"; for example, the first star plus a comment saves
            // state "1".
            String processstate = "";//流程状态
            if ("0".equals(starLevel) && StringUtils.isEmpty(advice)) {
                processstate = "0";
            } else if (("0".equals(starLevel) && StringUtils.isNotEmpty(advice)) || "1".equals(starLevel)) {
                processstate = "1";
            }
            if (StringUtils.isNotEmpty(id)) {
                // The update path rewrites creator, feedback, level, process state and time; risk
                // code and result id stay as first saved.
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, TCTRC_RISK_EVALUATION_NEW);
                dynamicObject.set("creator", RequestContext.get().getUserId());//人员
                dynamicObject.set("feeback", advice);//意见反馈
                dynamicObject.set("evaluation", starLevel);//星级
                dynamicObject.set("processstate", processstate);//流程状态
                dynamicObject.set("modifytime", new Date());//修改时间
            } else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCTRC_RISK_EVALUATION_NEW);
                // orgid must be a numeric string and resultid a Long: orgid is parsed with
                // Long.parseLong and resultid is dereferenced by toString, so a missing value
                // throws before anything is saved.
                String orgid = (String) customMap.get("orgid");
                String riskname = (String) customMap.get("riskname");
                String datasource = (String) customMap.get("datasource");
                //风险结果主表id（从风险代码表获取）
                Long riskResultId = (Long) customMap.get("resultid");

                QFilter riskresultfiler = new QFilter("riskresultfid", "=", riskResultId.toString());
                QFilter datasourcefiler = new QFilter("datasource", "=", datasource);
                QFilter createrfiler = new QFilter("creator", "=", Long.parseLong(RequestContext.get().getUserId()));
                //校验当前用户是否已提交过评价
                DynamicObject existingEvaluation = BusinessDataServiceHelper.loadSingle(TCTRC_RISK_EVALUATION_NEW, "id"
                        , new QFilter[]{riskresultfiler, datasourcefiler, createrfiler});
                // This lookup filters by result id, data source and creator but not by risk code,
                // so any earlier record by this user for the same result and source blocks the
                // insert with a tip.
                if (existingEvaluation != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户已提交一条风险评价，无需重复提交。", "RiskNewEvalutionPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
                    return;
                }
                dynamicObject.set("orgid", Long.parseLong(orgid));//组织
                dynamicObject.set("creator", RequestContext.get().getUserId());//人员
                dynamicObject.set("feeback", advice);//意见反馈
                dynamicObject.set("evaluation", starLevel);//星级
                // The code rule number is set only on insert, so later updates keep the first
                // number.
                dynamicObject.set("number", RiskEvalutionUtils.getCodeRuleNumber());
                dynamicObject.set("processstate", processstate);//流程状态
                dynamicObject.set("datasource", datasource);//信息来源
                dynamicObject.set("riskcode", (Long) customMap.get("number"));//风险代码
                dynamicObject.set("riskname", riskname);//风险
                dynamicObject.set("modifytime", new Date());//修改时间
                dynamicObject.set("riskresultfid", riskResultId);//风险结果主表id
            }
            // Each loop pass saves its own record; with the one-entry list this is a single save.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("评价成功。", "RiskNewEvalutionPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
        // Reloading re-reads the saved record, which can cache its id under "ids" so that a later
        // submit from this page updates the record instead of inserting another.
        initEvalution();
    }
}
