/*
 * Runs after the "checkup" operation succeeds. It acts only when the page cache entry
 * "checkResult" is "true" and org, start date and end date are all filled. It then fills "orgname"
 * and "codeandname" from the org's tax main data and copies the start and end dates into "skssqq"
 * and "skssqz".
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TctrcCheckoutOrginfoPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("checkup".equals(args.getOperateKey())) {
                String result = this.getPageCache().get("checkResult");
                if (Boolean.TRUE.toString().equals(result) && !ObjectUtils.isEmpty(this.getModel().getValue("org")) &&
                        !ObjectUtils.isEmpty(this.getModel().getValue("startdate")) &&
                        !ObjectUtils.isEmpty(this.getModel().getValue("enddate"))) {
                    // The org info lookup runs first, but the two period fields are set even when
                    // that lookup finds nothing.
                    this.checkoutOrgInfo(this.getModel().getDataEntity().getLong("org.id"));
                    this.getModel().setValue("skssqq", this.getModel().getDataEntity().getDate("startdate"));
                    this.getModel().setValue("skssqz", this.getModel().getDataEntity().getDate("enddate"));
                }

            }
        }
    }

    private void checkoutOrgInfo(Long orgId) {

        DynamicObject orgInfoDynamicObject = this.getOrgInfoDynamicObject(orgId);
        // When the lookup fails or returns nothing, "orgname" and "codeandname" keep their earlier
        // values.
        if (orgInfoDynamicObject != null) {
            Long codeandnameId = orgInfoDynamicObject.getLong("codeandname.id");
            // "orgname" is set from the org id rather than from a name string.
            this.getModel().setValue("orgname", orgId);
            this.getModel().setValue("codeandname", codeandnameId);
        }

    }

    private DynamicObject getOrgInfoDynamicObject(Long orgId) {
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // Returns the main data object only for a non-empty, successful result; otherwise null,
        // which the caller treats as "nothing to fill".
        return !ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() ? taxResult.getData() : null;
    }

}
