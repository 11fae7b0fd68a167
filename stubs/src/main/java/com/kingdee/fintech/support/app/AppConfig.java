// Stand-in for the fintech SDK's app configuration: the client's credentials and the service domain.
package com.kingdee.fintech.support.app;

public class AppConfig {
    private String appId;
    private String appPassword;
    private String appPrivateKey;
    private String appPublicKey;
    private String domain;
    private String kdPublicKey;
    private String version;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPassword(String appPassword) {
        this.appPassword = appPassword;
    }

    public void setAppPrivateKey(String appPrivateKey) {
        this.appPrivateKey = appPrivateKey;
    }

    public void setAppPublicKey(String appPublicKey) {
        this.appPublicKey = appPublicKey;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setKdPublicKey(String kdPublicKey) {
        this.kdPublicKey = kdPublicKey;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
