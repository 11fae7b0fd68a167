/*
 * Mutable holder for the single token string returned by the token interface; it is null until
 * set.
 */
package kd.taxc.tctrc.common.entity.integrate;

/**
 * 新柯获取token接口返回数据
 */
public class XinkeTokenResponse {

    /**
     * token
     */
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
