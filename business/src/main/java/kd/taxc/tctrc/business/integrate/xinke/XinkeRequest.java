/*
 * Describes the token call to the fintech client: the path and service id come from the Xinke
 * settings, and the response is parsed into XinkeTokenResponse. XinkeIntegrateServiceImpl wraps it
 * in a DefaultKdRequest together with the client id and secret.
 */
package kd.taxc.tctrc.business.integrate.xinke;

import com.kingdee.fintech.request.info.RequestInfo;

import kd.taxc.tctrc.common.entity.integrate.XinkeConfigJsonObject;
import kd.taxc.tctrc.common.entity.integrate.XinkeTokenResponse;

/**
 * @description: 新柯集成接口request
 */
public class XinkeRequest implements RequestInfo<XinkeTokenResponse> {

    private XinkeConfigJsonObject configJsonObject;

    public XinkeRequest(XinkeConfigJsonObject configJsonObject){
        this.configJsonObject = configJsonObject;
    }

    @Override
    public String getPath() {
        return configJsonObject.getTokenUrl();
    }

    @Override
    public String getServiceId() {
        return configJsonObject.getServiceId();
    }

    @Override
    public Class<XinkeTokenResponse> getResponseClass() {
        return XinkeTokenResponse.class;
    }
}
