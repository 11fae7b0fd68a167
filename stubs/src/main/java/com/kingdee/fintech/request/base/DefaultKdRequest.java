// Stand-in for the fintech SDK's request: a request description with its parameters.
package com.kingdee.fintech.request.base;

import java.util.Map;

import com.kingdee.fintech.request.info.RequestInfo;

public class DefaultKdRequest<T> {
    private final RequestInfo<T> requestInfo;
    private final Map<String, String> params;

    public DefaultKdRequest(RequestInfo<T> requestInfo, Map<String, String> params) {
        this.requestInfo = requestInfo;
        this.params = params;
    }

    public RequestInfo<T> getRequestInfo() {
        return requestInfo;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
