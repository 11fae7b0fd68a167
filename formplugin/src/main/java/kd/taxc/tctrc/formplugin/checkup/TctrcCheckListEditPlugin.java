/*
 * Edit form plugin for the check list. It lifts the height limit on the "entryentity" grid after
 * new data is created and after data is loaded. It also limits the "orgid" F7 picker to tax
 * organizations that the current user has permission on in this app and form.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

public class TctrcCheckListEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        updateHeightLimit();
    }

    @Override
    public void afterLoadData(EventObject e) {
        updateHeightLimit();
    }
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getView().getControl("orgid");
        org.addBeforeF7SelectListener(this::orgAddBeforeF7SelectListener);
    }


    /**
     * 取消分录表格高度限制
     */
    private void updateHeightLimit() {
        Map<String, Object> map = new HashMap<>();
        map.put("heightLimit", false);
        // Sends a metadata update with "heightLimit" set to false for the "entryentity" control,
        // so the grid is no longer capped in height.
        this.getView().updateControlMetadata("entryentity", map);
    }

    /**
     * 组织过滤，只能选自己有权限的组织
     */
    public void orgAddBeforeF7SelectListener(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
        formShowParameter.getCustomParams().put("orgFuncId", "40");
        formShowParameter.setCaption(ResManager.loadKDString("税务组织", "TctrcCheckListEditPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
        // The org ids come from a permission query keyed by the current user id, the "tctrc" app,
        // the "tctrc_check_list" form and the given permission item.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), "tctrc", "tctrc_check_list", "47150e89000000ac", null);
        List<Long> orgList = taxResult.getData();
        // A null or empty result becomes an "in" filter over an empty list, so the picker then
        // shows no organizations rather than all of them.
        QFilter orgIdsFilter = new QFilter("id", "in", EmptyCheckUtils.isNotEmpty(orgList) ? orgList : new ArrayList<>(16));
        // 过滤
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdsFilter);
    }
}
