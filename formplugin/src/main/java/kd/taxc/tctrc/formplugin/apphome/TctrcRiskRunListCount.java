/*
 * Shows, for the selected run organization, how many enabled risk run-list records fall into each
 * of three risk types, and lets the user open exactly those records. afterCreateNewData first
 * picks an org via displayTaxOrg, then initCountCard queries the records, writes the counts into
 * three labels and caches each type's ids as a comma-joined string in the page cache. Clicks on
 * the labels read those cached ids back in openRiskRunList, so a count must have run before a
 * click finds ids. propertyChanged keeps the last accepted org id under "orgid" in the page cache
 * and puts it back when the org is cleared or rejected.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.KdToolUtils;
import kd.taxc.tctrc.common.util.OrgCheckUtil;
import kd.taxc.tctrc.common.util.PermissionUtils;
import kd.taxc.tctrc.common.util.TreeUtils;

public class TctrcRiskRunListCount extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three keys are both the labels written by initCountCard and the click sources
        // dispatched in click.
        addClickListeners("number","check","verify");

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals("org")) {
            ChangeData[] changeData = e.getChangeSet();
            // An org change event that carries no change entries is ignored.
            if (changeData == null || changeData.length <= 0) {
                return;
            }
            DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
            if (null == newOrg) {
                // Clearing the field reverts it to the org last accepted and cached under "orgid".
                getView().getModel().setValue("org", getPageCache().get("orgid"));
                return;
            }
            String neworgid = newOrg.getString("id");
            String appid = getView().getFormShowParameter().getAppId();
            // A true result from the check rejects the new org: the cached one is restored and the
            // counts are not refreshed. Only a false result caches the new id and recomputes the
            // cards.
            if (OrgCheckUtil.checkByElseForm(getView(), neworgid, appid, LicenseTaxEnum.getEnumInstanceByAppid(appid).getCategoryCode(),"tctrc_risk_run_list")) {
                getView().getModel().setValue("org", getPageCache().get("orgid"));
            } else {
                getPageCache().put("orgid", neworgid);
                //刷新卡片数量
                initCountCard();
            }
        }
    }

    /**
     * Caches the orgs the user has permission for as JSON under "orgList". Only when the model has
     * no org yet does it choose one: the request context org if it is in that list, otherwise the
     * first listed org. With an empty list the org stays unset, and initCountCard then shows the
     * tip.
     */
    public void displayTaxOrg(){
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs("tctrc","tctrc_risk_run_list","47150e89000000ac");
        DynamicObjectCollection orgList = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        getPageCache().put("orgList", SerializationUtils.toJsonString(orgList));
        Object org = getModel().getValue("org");
        if (org == null) {
            // 模型中缓存的业务单元还是请求上下文中的业务单元
            Long orgId = RequestContext.get().getOrgId();
            if(CollectionUtils.isEmpty(orgList)){
                return;
            }
            boolean useDefault = false;
            for(DynamicObject o:orgList){
                // Example: a context org 100 with listed ids {100, 200} selects 100; with {200,
                // 300} the loop ends without a match and 200 is used.
                if(o.getLong("id")==orgId){
                    getModel().setValue("org", orgId);
                    useDefault = true;
                    break;
                }
            }
            if(!useDefault){
                DynamicObject o = orgList.get(0);
                getModel().setValue("org", o.get("id"));
                return;
            }

            getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run before initCountCard, because counting reads the org field that this call sets.
        displayTaxOrg();
        initCountCard();
    }



    /*
        初始化各个风险类型数量卡片
     */
    private void initCountCard() {
        // 编号生成
        int numberCount=0;
        // 校验
        int checkCount=0;
        // 核定
        int verifyCount=0;
        // 编号生成
        List<String> numberCountPkids=new ArrayList<>();
        // 校验
        List<String> checkCountPkids=new ArrayList<>();
        // 核定
        List<String> verifyCountPkids=new ArrayList<>();
        // Without an org nothing is queried, the labels keep their earlier text and the id caches
        // are not written, which openRiskRunList later sees as null.
        if (EmptyCheckUtils.isEmpty(getModel().getValue("org"))) {
            getView().showTipNotification(ResManager.loadKDString("请选择“运行组织”。"
                    , "TctrcRiskRunListCount_0", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        // Rows are limited to the chosen run org and to risks whose enable flag equals the
        // BooleanEnum.YES code. Rows whose risk type is not "1", "2" or "3" are fetched but not
        // counted.
        QFilter orgFilter = new QFilter("runorg.id", "=", ((DynamicObject) getModel().getValue("org")).get("id"));
        QFilter enableFilter = new QFilter("risk.enable", "=", BooleanEnum.YES.getCode());
        DynamicObjectCollection runRows=QueryServiceHelper.query("tctrc_risk_run_list", "id,risk.risktype", new QFilter[]{orgFilter,enableFilter});
        for (DynamicObject dynamicObject : runRows) {
            String riskType=dynamicObject.getString("risk.risktype");
            // Each row increments one counter and appends its id to the list of the same type, so
            // every label shows the size of the id list that its click opens.
            if ("1".equals(riskType)){
                numberCount++;
                numberCountPkids.add(dynamicObject.getString("id"));
            }else if ("2".equals(riskType)){
                checkCount++;
                checkCountPkids.add(dynamicObject.getString("id"));
            }else if ("3".equals(riskType)){
                verifyCount++;
                verifyCountPkids.add(dynamicObject.getString("id"));
            }
        }
        Label labelNumber = getView().getControl("number");
        labelNumber.setText(String.valueOf(numberCount));
        Label labelCheck = getView().getControl("check");
        labelCheck.setText(String.valueOf(checkCount));
        Label labelVerify = getView().getControl("verify");
        labelVerify.setText(String.valueOf(verifyCount));

        // An empty category stores an empty string rather than nothing; for example, ids 11 and 12
        // are stored as "11,12".
        getPageCache().put("numbercountpkids", numberCountPkids.stream().collect(Collectors.joining(",")));
        getPageCache().put("checkcountpkids",checkCountPkids.stream().collect(Collectors.joining(",")));
        getPageCache().put("verifycountpkids",verifyCountPkids.stream().collect(Collectors.joining(",")));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The label keys map to the risk type codes used in initCountCard: number to "1", check to
        // "2", verify to "3".
        if ("number".equals(key)){
            openRiskRunList("1");
        } else if ("check".equals(key)) {
            openRiskRunList("2");
        } else if ("verify".equals(key)) {
            openRiskRunList("3");
        }
    }

    /**
     * Opens the generic list form for tctrc_risk_run_list in a new main tab, restricted to the ids
     * cached by the latest initCountCard, so the list matches what was counted. Any type other
     * than "1" or "2" reads the verify cache.
     */
    public void openRiskRunList(String riskType){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tctrc_risk_run_list");
        String pkids;
        if ("1".equals(riskType)){
            pkids=getPageCache().get("numbercountpkids");
        }else if ("2".equals(riskType)) {
            pkids=getPageCache().get("checkcountpkids");
        } else {
            pkids=getPageCache().get("verifycountpkids");
        }
        // With no run org nothing was counted, so no ids are cached.
        if (pkids == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“运行组织”。"
                    , "TctrcRiskRunListCount_0", "taxc-tctrc-formplugin", new Object[0]));
            return;
        }
        // Splitting an empty cached string yields one empty element, so a category with no records
        // passes a single empty token, which the conversion skips.
        List<Long> pkidList= KdToolUtils.stringToLong(pkids.split(","));
        LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(pkidList);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setLinkQueryPkIdCollection(collection);
        this.getView().showForm(parameter);
    }
}
