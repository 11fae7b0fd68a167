/*
 * Contract an external system implements to supply a jump page URL and token.
 */
package kd.taxc.tctrc.business.integrate;

public interface ExternalSystemIntegrateService {

    /**
     * 获取跳转页面链接
     * @return
     */
    String getPageUrl();

    /**
     * 获取token
     * @return
     */
    String getToken();

}
