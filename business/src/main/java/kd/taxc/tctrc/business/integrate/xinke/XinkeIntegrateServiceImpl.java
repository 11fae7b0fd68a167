/*
 * Integration with the Xinke system, driven by a JSON settings blob read from the configuration
 * bill at construction. getToken builds a fintech client from the settings, posts the client id
 * and secret to the token path given by XinkeRequest, and returns the token or an empty string.
 * getPageUrl requests a fresh token on each call, makes a random task id and an open id cut from
 * it, fills the return URL template, URL-encodes it with the domain, and fills the collection page
 * template.
 */
package kd.taxc.tctrc.business.integrate.xinke;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.fintech.client.DefaultKdClient;
import com.kingdee.fintech.request.base.DefaultKdRequest;
import com.kingdee.fintech.response.api.KdResponse;
import com.kingdee.fintech.support.app.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.tctrc.business.integrate.ExternalSystemIntegrateService;
import kd.taxc.tctrc.common.entity.integrate.XinkeConfigJsonObject;
import kd.taxc.tctrc.common.entity.integrate.XinkeTokenResponse;

/**
 * @description: 新柯外部接口实现类
 */
public class XinkeIntegrateServiceImpl implements ExternalSystemIntegrateService {

    private Log log = LogFactory.getLog(XinkeIntegrateServiceImpl.class);

    private XinkeConfigJsonObject configJsonObject;

    public XinkeIntegrateServiceImpl(DynamicObject configObject){
        String json = configObject.getString("configjson_tag");
        // Every later call reads from this parsed object, so the JSON must hold the domain, client
        // credentials, keys, version and URL templates.
        configJsonObject = JSONObject.parseObject(json, XinkeConfigJsonObject.class);
    }

    /**
     * 获取跳转链接
     * @return
     */
    @Override
    public String getPageUrl() {
        String token = getToken();
        String finTaskId = UUID.randomUUID().replace("-", "");
        // openId is characters 3 to 30 of finTaskId, so finTaskId must be at least 31 characters
        // long or substring throws.
        String openId = finTaskId.substring(3, 31);
        String returnUrl = getReturnUrl(token, openId);
        try {
            // The return URL is encoded because it is placed as a single value inside the outer
            // page URL.
            returnUrl = URLEncoder.encode(configJsonObject.getDomain() + returnUrl,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, returnUrl keeps the unencoded relative value without the domain.
            log.error("kd.taxc.tctrc.business.integrate.xinke.XinkeIntegrateServiceImpl.getPageUrl===error:{}",
                    e.getMessage());
        }
        String taxInvoiceCollectionUrl = configJsonObject.getTaxInvoiceCollectionUrl();
        // Fills each placeholder of the page template; ${phone} is always replaced with an empty
        // string.
        taxInvoiceCollectionUrl =  taxInvoiceCollectionUrl.replace("${clientId}", configJsonObject.getClientId())
                .replace("${token}", token)
                .replace("${openId}", openId)
                .replace("${finTaskId}", finTaskId)
                .replace("${phone}", "")
                .replace("${returnUrl}", returnUrl);
        // The filled template is relative, so the configured domain is prefixed.
        return configJsonObject.getDomain() + taxInvoiceCollectionUrl;
    }

    /**
     * 获取token
     * @return
     */
    @Override
    public String getToken(){
        // A new client and request are built on every call; nothing is cached between calls.
        DefaultKdClient defaultKdClient = new DefaultKdClient(getAppConfig());
        XinkeRequest request = new XinkeRequest(configJsonObject);
        Map<String,String> params = new HashMap<>(4);
        params.put("client_id",configJsonObject.getClientId());
        params.put("client_secret",configJsonObject.getClientSecret());
        DefaultKdRequest<XinkeTokenResponse> kdRequest = new DefaultKdRequest<>(request, params);
        KdResponse<XinkeTokenResponse> response;
        try {
            response = defaultKdClient.execute(kdRequest);
            // 只记录状态，响应内容含token
            log.info("====kd.taxc.tctrc.business.integrate.xinke.XinkeIntegrateServiceImpl.getToken===response:{}",
                    response == null ? null : response.getStatus());
        } catch (Exception e) {
            // Any failure from the client is logged by message only and turns into an empty token.
            log.error("====kd.taxc.tctrc.business.integrate.xinke.XinkeIntegrateServiceImpl.getToken===error:{}",
                    e.getMessage());
            return "";
        }
        // The status is compared as the string "200"; any other status also yields an empty
        // string.
        if(response.getStatus().equals("200")){
            XinkeTokenResponse responseData = response.getData();
            return responseData.getToken();
        }
        return "";
    }

    /**
     * 获取appconfig
     * @return
     */
    private AppConfig getAppConfig(){
        // Copies the credentials, keys, domain and version from the settings into the client
        // configuration.
        AppConfig appConfig = new AppConfig();
        appConfig.setAppId(configJsonObject.getClientId());
        appConfig.setAppPassword(configJsonObject.getClientSecret());
        appConfig.setAppPrivateKey(configJsonObject.getClientPrivateKey());
        appConfig.setAppPublicKey(configJsonObject.getClientPublicKey());
        appConfig.setDomain(configJsonObject.getDomain());
        appConfig.setKdPublicKey(configJsonObject.getPublicKey());
        appConfig.setVersion(configJsonObject.getVersion());
        return appConfig;
    }

    /**
     * 获取跳转的returnurl地址
     * @param token
     * @param openId
     * @return
     */
    private String getReturnUrl(String token, String openId){
        String returnUrl = configJsonObject.getReturnUrl();
        // Fills the return URL template; ${hideAccess} is always replaced with an empty string.
        return returnUrl.replace("${clientId}", configJsonObject.getClientId())
                .replace("${token}", token)
                .replace("${openId}", openId)
                .replace("${hideAccess}", "");
    }
}
