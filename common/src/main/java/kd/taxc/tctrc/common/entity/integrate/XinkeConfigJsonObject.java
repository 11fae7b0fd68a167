/*
 * Mutable holder for one external system connection: the domain, page link templates, client
 * credentials and keys, the platform public key, the interface version, the token path and the
 * service id. All eleven fields are Strings with a plain getter and setter and no checks, so any
 * of them stays null until set. Nothing here builds links or checks that the keys are well formed;
 * the values are returned exactly as stored.
 */
package kd.taxc.tctrc.common.entity.integrate;

/**
 * 新柯外部系统配置，由外部系统配置单的配置json解析而来
 */
public class XinkeConfigJsonObject {

    /**
     * 域名，页面链接与token接口的前缀
     */
    private String domain;

    /**
     * 税票采集页面链接模板
     */
    private String taxInvoiceCollectionUrl;

    /**
     * 客户端id
     */
    private String clientId;

    /**
     * 客户端密钥
     */
    private String clientSecret;

    /**
     * 客户端私钥
     */
    private String clientPrivateKey;

    /**
     * 客户端公钥
     */
    private String clientPublicKey;

    /**
     * 平台公钥
     */
    private String publicKey;

    /**
     * 接口版本
     */
    private String version;

    /**
     * 返回链接模板
     */
    private String returnUrl;

    /**
     * 获取token接口路径
     */
    private String tokenUrl;

    /**
     * 服务id
     */
    private String serviceId;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTaxInvoiceCollectionUrl() {
        return taxInvoiceCollectionUrl;
    }

    public void setTaxInvoiceCollectionUrl(String taxInvoiceCollectionUrl) {
        this.taxInvoiceCollectionUrl = taxInvoiceCollectionUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientPrivateKey() {
        return clientPrivateKey;
    }

    public void setClientPrivateKey(String clientPrivateKey) {
        this.clientPrivateKey = clientPrivateKey;
    }

    public String getClientPublicKey() {
        return clientPublicKey;
    }

    public void setClientPublicKey(String clientPublicKey) {
        this.clientPublicKey = clientPublicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
