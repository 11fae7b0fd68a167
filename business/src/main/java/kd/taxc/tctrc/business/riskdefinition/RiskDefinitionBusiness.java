/*
 * Base for the risk-definition loaders; each subclass queries its own entity by primary key.
 */
package kd.taxc.tctrc.business.riskdefinition;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;

public abstract class RiskDefinitionBusiness   {
    /**
     * Subclasses return the definitions of their own risk type for the given ids.
     */
    protected abstract DynamicObject[] query(Set<Long>  pks);

    /**
     * Returns "" when parameter is null. Otherwise any appid that differs from defaultAppId is
     * replaced by it, so a non-null parameter always yields defaultAppId.
     */
    public static String getAppid(FormShowParameter parameter, String defaultAppId) {
        String appid = "";
        if (EmptyCheckUtils.isNotEmpty(parameter)) {
            appid = parameter.getAppId();
            if (EmptyCheckUtils.isEmpty(appid)) {
                appid = parameter.getServiceAppId();
            }
            if (!StringUtil.equals(defaultAppId, appid)) {
                appid = defaultAppId;
            }
        }
        return appid;
    }
}
