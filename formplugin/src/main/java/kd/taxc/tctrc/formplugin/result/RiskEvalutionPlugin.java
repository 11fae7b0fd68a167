/*
 * Lets the current user rate one risk, found by the form's number field, with one to five stars
 * and written advice, and shows the truncated average of all ratings for that risk plus up to
 * three of the most recently modified ones. initEvalution loads everything before data binding,
 * after a submit, and when a child form with action id tctrc_risk_evaluation closes. When the user
 * already has a rating, initEvalution stores its id in the page cache under "ids", and btnSubmit
 * reads that entry to decide between updating that record and creating a new one. Star clicks
 * change only icon visibility and the model field stars; nothing is saved until the submit button
 * is clicked. Every query and every save uses type "1".
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The click keys form three rows of five star positions, told apart by their digits: vectorap2k
 * for the average, vectorap1k for the user's own rating, and vectorap1k1 for the editable rating.
 * Each position has a plain control and an "_l" control, and displayStar and displayAvgStar show
 * exactly one of each pair for levels 1 to 5.
 */
public class RiskEvalutionPlugin extends AbstractFormPlugin {
    /**
     * Entity used by every query, load and save in this plugin.
     */
    private static final String RISK_EVALUATION_ENTITY = "tctrc_risk_evaluation_db";
    private static final String STAR_LEVEL = "starlevel";
    /**
     * Form model field that holds the chosen level as a string; displayStar writes it and
     * btnSubmit reads it.
     */
    private static final String STARS = "stars";
    private static final String ADVICE = "advice";
    private static final String NUMBER = "number";
    private static final String USER = "user";
    private static final String TYPE = "type";
    /**
     * Form field the user types advice into; ADVICE is the stored field it is copied to on submit.
     */
    private static final String ADVICE_INPUT = "adviceinput";
    private static final String KEY_ENTRY = "entryentity";
    /**
     * Stored field that initAvgStarEntry sorts by; btnSubmit fills it from the form field named by
     * CREATE_TIME.
     */
    private static final String MODIFY_TIME = "modifydatefield";
    private static final String CREATE_TIME = "createdatefield";

    @Override
    public void registerListener(EventObject e) {
        // Both controls of each star pair are registered because either one may be the visible one
        // when the user clicks.
        addClickListeners("vectorap21","vectorap_l21","vectorap22","vectorap_l22","vectorap23","vectorap_l23","vectorap24",
                "vectorap_l24","vectorap25","vectorap_l25");
        addClickListeners("vectorap11","vectorap_l11","vectorap12","vectorap_l12","vectorap13","vectorap_l13","vectorap14",
                "vectorap_l14","vectorap15","vectorap_l15");
        addClickListeners("vectorap111","vectorap_l111","vectorap121","vectorap_l121","vectorap131","vectorap_l131",
                "vectorap141","vectorap_l141","vectorap151","vectorap_l151");
        addClickListeners("evaluationflexdown","evaluationflexup","myevaluationflexdown","myevaluationflexup","evaluationdown","evaluationup","myevaluationdown","myevaluationup",
                "btnsubmit","btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts in the collapsed state: only the down toggles are visible and both edit panels
        // are hidden, which the click handler's expand cases reverse.
        getView().setVisible(Boolean.FALSE, "evaluationflexup");
        getView().setVisible(Boolean.FALSE, "myevaluationflexup");
        getView().setVisible(Boolean.FALSE, "myevaluationedit");
        getView().setVisible(Boolean.FALSE, "evaluationedit");
    }
    @Override
    public void beforeBindData(EventObject e) {
        initEvalution();
    }
    private void initEvalution() {
        String number = (String) this.getModel().getValue("number");
        String userId = RequestContext.get().getUserId();
        // Long.parseLong throws NumberFormatException if the request context user id is not
        // numeric; the filter selects this user's rating of this risk only.
        QFilter userFilter=new QFilter(USER,"=",Long.parseLong(userId))
                .and(new QFilter(TYPE,"=","1")).and(new QFilter(NUMBER,"=",number));

        // queryOne returns null when the user has not rated this risk, which selects the else-less
        // branch below.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(RISK_EVALUATION_ENTITY, "starlevel,id,advice", new QFilter[]{userFilter});
        // Both labels always receive the same text, "评价" when there is no rating and "编辑" when
        // there is one.
        Label label=getView().getControl("labelap52");
        Label label1=getView().getControl("labelap521");
        // With no record for this user, only the labels change; the average stars and the
        // recent-evaluation list below are loaded for every user.
        if (dynamicObject==null){
            label.setText(ResManager.loadKDString("评价","RiskEvalutionPlugin_0","taxc-tctrc-formplugin", new Object[0]));
            label1.setText(ResManager.loadKDString("评价","RiskEvalutionPlugin_0","taxc-tctrc-formplugin", new Object[0]));
        }else{
            label.setText(ResManager.loadKDString("编辑","RiskEvalutionPlugin_1","taxc-tctrc-formplugin", new Object[0]));
            label1.setText(ResManager.loadKDString("编辑","RiskEvalutionPlugin_1","taxc-tctrc-formplugin", new Object[0]));
            //回显界面数据
            //缓存id
            this.getPageCache().put("ids",dynamicObject.get("id")+"");
            //回显建议
            getModel().setValue(ADVICE_INPUT,dynamicObject.getString(ADVICE));
            //回显星级
            String starLevel = dynamicObject.getString(STAR_LEVEL);
            // displayStar also writes the stored level into stars, so submitting without clicking
            // a star saves the stored level again; Integer.parseInt throws if the stored value is
            // not an integer.
            displayStar(Integer.parseInt(starLevel));
        }
        //查询数据库的数据
        QFilter riskFilter=new QFilter(TYPE,"=","1").and(new QFilter(NUMBER,"=",number));
        // Selects only starlevel, across all users' type "1" ratings for this risk, to compute the
        // average.
        DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query(RISK_EVALUATION_ENTITY, STAR_LEVEL, new QFilter[]{riskFilter});
        if(CollectionUtils.isEmpty(dynamicObjectCollection)){
            return;
        }else {
            int starSum = 0;
            for (DynamicObject evaluation : dynamicObjectCollection) {
                starSum +=Integer.parseInt(evaluation.getString(STAR_LEVEL));
            }
            // Average uses integer division, so it is truncated: levels 5, 4 and 4 give 13 / 3 =
            // 4. A truncated value of 0 matches no case in displayAvgStar, so no average stars
            // change. An empty collection, a risk nobody has rated yet, returned above.
            int avgStarLevel= starSum /dynamicObjectCollection.size();
            //平均星级
            displayAvgStar(avgStarLevel);
            //查询该风险最近的评价
            initAvgStarEntry();

        }
    }
    /**
     * One handler serves every registered key; any other key reaches the default case and does
     * nothing.
     */
    @Override
    public void click(EventObject evt) {
        Control source=(Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            // 评价平均星级
            case "vectorap21":
            case "vectorap_l21":
            case "vectorap22":
            case "vectorap_l22":
            case "vectorap23":
            case "vectorap_l23":
            case "vectorap24":
            case "vectorap_l24":
            case "vectorap25":
            case "vectorap_l25":
                // The average row is derived from all ratings, so clicks on it only show a tip and
                // change nothing.
                getView().showTipNotification(
                        ResManager.loadKDString("该项评价是综合了每一条评级计算得出，不可修改。","RiskEvalutionPlugin_2", "taxc-tctrc-formplugin", new Object[0]),
                        2000);
                break;
            // 我的评价星级
            case "vectorap11":
            case "vectorap_l11":
            case "vectorap12":
            case "vectorap_l12":
            case "vectorap13":
            case "vectorap_l13":
            case "vectorap14":
            case "vectorap_l14":
            case "vectorap15":
            case "vectorap_l15":
                //提示信息
                getView().showTipNotification(
                        ResManager.loadKDString("请展开我的评价进行修改。","RiskEvalutionPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
                break;

            // The arrow and the flex container are two controls for the same expand action on the
            // overall evaluation panel.
            case "evaluationdown":
            case "evaluationflexdown":
                //点击向下展开 点击给建议和评价 展示出来详细信息，并且抽屉可以收起来
                getView().setVisible(Boolean.FALSE, "evaluationflexdown");
                getView().setVisible(Boolean.TRUE, "evaluationflexup");
                getView().setVisible(Boolean.TRUE, "evaluationedit");

                break;
            case "evaluationup":
            case "evaluationflexup":
                //点击向上收
                getView().setVisible(Boolean.FALSE, "evaluationflexup");
                getView().setVisible(Boolean.TRUE, "evaluationflexdown");
                getView().setVisible(Boolean.FALSE, "evaluationedit");
                break;
            // The same expand and collapse pattern, applied to the user's own evaluation panel.
            case "myevaluationdown":
            case "myevaluationflexdown":
                getView().setVisible(Boolean.FALSE, "myevaluationflexdown");
                getView().setVisible(Boolean.TRUE, "myevaluationflexup");
                getView().setVisible(Boolean.TRUE, "myevaluationedit");
                break;
            case "myevaluationup":
            case "myevaluationflexup":
                getView().setVisible(Boolean.FALSE, "myevaluationflexup");
                getView().setVisible(Boolean.TRUE, "myevaluationflexdown");
                getView().setVisible(Boolean.FALSE, "myevaluationedit");
                break;
            //  评价的星级
            case "vectorap111":
            case "vectorap_l111":
                //点击第一颗星 显示第一星的数据并评价星级为1
                displayStar(1);
                break;
            // Clicking position k of the editable row calls displayStar(k), which also redraws the
            // user's summary row; the level is saved only on submit.
            case "vectorap121":
            case "vectorap_l121":
                displayStar(2);
                break;
            case "vectorap131":
            case "vectorap_l131":
                displayStar(3);
                break;
            case "vectorap141":
            case "vectorap_l141":
                displayStar(4);
                break;
            case "vectorap151":
            case "vectorap_l151":
                displayStar(5);
                break;
            case "btnsubmit":
                //提交
                String riskNumber = (String) this.getModel().getValue("number");
                btnSubmit(riskNumber);
                break;
            case "btncancel":
                // Cancel collapses the panel like myevaluationup but leaves the stars and advice
                // values as edited, so reopening the panel shows the unsaved input.
                getView().setVisible(Boolean.FALSE, "myevaluationflexup");
                getView().setVisible(Boolean.TRUE, "myevaluationflexdown");
                getView().setVisible(Boolean.FALSE, "myevaluationedit");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reloads labels, average and list when the child form with this action id closes.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "tctrc_risk_evaluation")) {
            initEvalution();
        }
    }
    //我的评级
    public void displayStar(int star) {
        // 根据传入的评分动态地切换显示不同星级的图标
        IDataModel model = this.getModel();
        // Example with star = 3: vectorap11, 12 and 13 and vectorap_l14 and _l15 are hidden, while
        // vectorap_l11, _l12 and _l13 and vectorap14 and 15 are shown; the editable row
        // vectorap1k1 follows the same pattern. Values outside 1 to 5 hit the default case, which
        // leaves both the model and the icons unchanged.
        switch (star) {
            case 1:
                // Stored as a string because btnSubmit casts the model value to String before
                // saving it.
                model.setValue(STARS,"1");
                // 切换为1星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap_l12", "vectorap_l13", "vectorap_l14", "vectorap_l15");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap12", "vectorap13", "vectorap14", "vectorap15");
                // 切换为1星评价
                this.getView().setVisible(Boolean.FALSE, "vectorap111", "vectorap_l121", "vectorap_l131", "vectorap_l141", "vectorap_l151");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l111", "vectorap121", "vectorap131", "vectorap141", "vectorap151");
                break;
            case 2:
                model.setValue(STARS,"2");
                // 切换为2星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap12", "vectorap_l13", "vectorap_l14", "vectorap_l15");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap_l12", "vectorap13", "vectorap14", "vectorap15");
                // 切换为2星评价
                this.getView().setVisible(Boolean.FALSE, "vectorap111", "vectorap121", "vectorap_l131", "vectorap_l141", "vectorap_l151");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l111", "vectorap_l121", "vectorap131", "vectorap141", "vectorap151");
                break;
            case 3:

                model.setValue(STARS,"3");
                // 切换为3星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap12", "vectorap13", "vectorap_l14", "vectorap_l15");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap_l12", "vectorap_l13", "vectorap14", "vectorap15");
                // 切换为3星评价
                this.getView().setVisible(Boolean.FALSE, "vectorap111", "vectorap121", "vectorap131", "vectorap_l141", "vectorap_l151");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l111", "vectorap_l121", "vectorap_l131", "vectorap141", "vectorap151");
                break;
            case 4:
                model.setValue(STARS,"4");
                // 切换为4星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap12", "vectorap13", "vectorap14", "vectorap_l15");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap_l12", "vectorap_l13", "vectorap_l14", "vectorap15");
                // 切换为4星评价
                this.getView().setVisible(Boolean.FALSE, "vectorap111", "vectorap121", "vectorap131", "vectorap141", "vectorap_l151");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l111", "vectorap_l121", "vectorap_l131", "vectorap_l141", "vectorap151");
                break;
            case 5:
                model.setValue(STARS,"5");
                // 切换为5星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap11", "vectorap12", "vectorap13", "vectorap14", "vectorap15");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l11", "vectorap_l12", "vectorap_l13", "vectorap_l14", "vectorap_l15");
                // 切换为5星评价
                this.getView().setVisible(Boolean.FALSE, "vectorap111", "vectorap121", "vectorap131", "vectorap141", "vectorap151");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l111", "vectorap_l121", "vectorap_l131", "vectorap_l141", "vectorap_l151");
                break;
            default:
                break;
        }
    }
    public void displayAvgStar(int star) {
        // 根据传入的评分动态地切换显示不同星级的图标
        switch (star) {
            case 1:
                // 切换为1星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap21", "vectorap_l22", "vectorap_l23", "vectorap_l24", "vectorap_l25");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l21", "vectorap22", "vectorap23", "vectorap24", "vectorap25");
                break;
            case 2:
                // 切换为2星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap21", "vectorap22", "vectorap_l23", "vectorap_l24", "vectorap_l25");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l21", "vectorap_l22", "vectorap23", "vectorap24", "vectorap25");
                break;
            case 3:
                // 切换为3星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap21", "vectorap22", "vectorap23", "vectorap_l24", "vectorap_l25");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l21", "vectorap_l22", "vectorap_l23", "vectorap24", "vectorap25");
                break;
            case 4:
                // 切换为4星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap21", "vectorap22", "vectorap23", "vectorap24", "vectorap_l25");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l21", "vectorap_l22", "vectorap_l23", "vectorap_l24", "vectorap25");
                break;
            case 5:
                // 切换为5星评分
                this.getView().setVisible(Boolean.FALSE, "vectorap21", "vectorap22", "vectorap23", "vectorap24", "vectorap25");
                this.getView().setVisible(Boolean.TRUE, "vectorap_l21", "vectorap_l22", "vectorap_l23", "vectorap_l24", "vectorap_l25");
                break;
            default:
                break;
        }
    }

    //查询风险的评价,回显列表
    public void initAvgStarEntry() {


        IDataModel model = this.getModel();
        // Clears existing rows first, so reloading after a submit or callback replaces the list
        // instead of appending duplicates.
        model.deleteEntryData(KEY_ENTRY);
        CardEntry cardEntry =this.getControl(KEY_ENTRY);


        //字段
        String number = (String) this.getModel().getValue("number");
        QFilter qFilter = new QFilter(TYPE, "=", "1");
        qFilter = qFilter.and(new QFilter(NUMBER, "=", number));

        String fields = "id,starlevel,advice,user,number,modifydatefield";
        //查询 时间降序, 取最近三条
        //循环添加数据
        DynamicObject[] evaluations = BusinessDataServiceHelper.load(RISK_EVALUATION_ENTITY, fields, new QFilter[]{qFilter},MODIFY_TIME + " desc",3);


        for (int ii = 0; ii < evaluations.length; ii++) {
            DynamicObject evaluator = evaluations[ii].getDynamicObject("user");
            // The user field is a reference object; its id is used to fetch the bos_user record,
            // which supplies the picture and the name.
            DynamicObject creator =BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(evaluator.getLong("id")), "bos_user");
            // createNewEntryRow returns the index of the new row, and every setValue and
            // setChildVisible below targets that index.
            int i = this.getModel().createNewEntryRow(KEY_ENTRY);//new row
           // The picture is set only when the user has one; otherwise the row keeps its default
           // image.
           if(!ObjectUtils.isEmpty(creator.get("picturefield"))){
                model.setValue("userpic",creator.getString("picturefield"),i);
            }
            model.setValue("evalutionname",creator.getString("name") + "：",i);
            model.setValue("evalutiondesc", evaluations[ii].getString("advice"),i);
            model.setValue("evalutiontime",DateUtils.format(evaluations[ii].getDate(MODIFY_TIME),"yyyy-MM-dd HH:mm"),i);
            int starlevel = evaluations[ii].getInt(STAR_LEVEL);
            // Example with starlevel 3: bright1 to bright3 and dark4 and dark5 are shown, while
            // dark1 to dark3 and bright4 and bright5 are hidden. A level of 0 shows all five dark
            // icons.
            for (int j = 1; j <= 5; j++) {
                if (j <= starlevel) {
                    cardEntry.setChildVisible(true,i, "bright" + j);
                    cardEntry.setChildVisible(false,i,"dark" + j);
                } else {
                    cardEntry.setChildVisible(false,i,"bright" + j);
                    cardEntry.setChildVisible(true,i,"dark" + j);
                }
            }
        }
        // Refreshes the card entry so the new rows and their child visibility appear.
        getView().updateView(KEY_ENTRY);

    }
    //提交评价
    private void btnSubmit(String riskNumber) {
        IDataModel model =this.getModel();
        // stars holds the last level set by displayStar, either from a click or from the stored
        // rating; both stars and advice must be non-empty to save.
        String starLevel=(String) model.getValue("stars");
        String advice=(String) model.getValue("adviceinput");
        if(StringUtils.isEmpty(advice)||StringUtils.isEmpty(starLevel)){
            getView().showTipNotification(
                    ResManager.loadKDString("请先给出评价和建议再提交。","RiskEvalutionPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }

        // Only initEvalution writes "ids", and only when the user already has a rating, so a
        // non-blank value means the existing record is updated.
        String cachedId = this.getPageCache().get("ids");
        List<String> idList = new ArrayList<String>();
        if (null != cachedId && 0 < cachedId.trim().length()) {
            idList.add(cachedId);
        }
        DynamicObject dynamicObject = null;
            this.getView().getFormShowParameter().getCustomParams();

            List<String> numberList = new ArrayList<String>();
            numberList.add(riskNumber);
        if (CollectionUtils.isEmpty(numberList)) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选中风险再进行评价。","RiskEvalutionPlugin_5", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }



        // numberList holds exactly one number, so each submit saves one record, matched by index
        // with the cached id if there is one.
        for (int i = 0; i < numberList.size(); i++) {

            String id = null;
            if (idList != null && i < idList.size()) {
                id = idList.get(i);
            }

            String number = numberList.get(i);

            if (StringUtils.isNotEmpty(id)) {
                // Loads the full existing record by its id, so the fields set below overwrite that
                // user's previous rating.
                dynamicObject  = BusinessDataServiceHelper.loadSingle(id, RISK_EVALUATION_ENTITY);


            } else {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(RISK_EVALUATION_ENTITY);
            }

            // Sets user and type "1" so the saved record matches the filters in initEvalution and
            // initAvgStarEntry.
            dynamicObject.set(USER, RequestContext.get().getUserId());
            dynamicObject.set(ADVICE, advice);
            dynamicObject.set(STAR_LEVEL, starLevel);
            dynamicObject.set(TYPE, "1");
            dynamicObject.set(NUMBER, number);
            // The modify time is copied from the form's CREATE_TIME field, and this value decides
            // the record's place in the recent list.
            dynamicObject.set(MODIFY_TIME, getModel().getValue(CREATE_TIME));

            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        getView().showSuccessNotification(ResManager.loadKDString("评价成功。","RiskEvalutionPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        // Reloading finds the record just saved and caches its id, so a second submit in the same
        // session updates it instead of inserting another; it also refreshes the average and the
        // list.
        initEvalution();

    }





}
