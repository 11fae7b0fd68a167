/*
 * Embeds an external system page. The systemCode parameter selects an external system
 * configuration, the factory picks the integration service for that configuration, and the
 * service's page URL becomes the source of the xinke_iframe control. With no code, or with no
 * service for the configuration, the iframe source is left unset.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctrc.business.integrate.ExternalSysConfBusiness;
import kd.taxc.tctrc.business.integrate.ExternalSystemIntegrateService;
import kd.taxc.tctrc.business.integrate.ExternalSystemIntegrateServiceFactory;

public class TctrcCollectionRiskReportPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String systemCode = (String) customParams.get("systemCode");
        if(StringUtils.isEmpty(systemCode)) {
            return;
        }
        DynamicObject externalSysConfObject = ExternalSysConfBusiness.getExternalSysConfByNumber(systemCode);

        super.afterCreateNewData(e);
        IFrame iframe = this.getView().getControl("xinke_iframe");

        ExternalSystemIntegrateService externalSystemIntegrateService = ExternalSystemIntegrateServiceFactory.getExternalSystemIntegrateServiceByConfig(externalSysConfObject);
        if (externalSystemIntegrateService == null) {
            return;
        }
        String url = externalSystemIntegrateService.getPageUrl();

        iframe.setSrc(url);
    }
}
