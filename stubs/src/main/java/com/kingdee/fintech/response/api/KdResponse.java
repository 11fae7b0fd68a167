// Stand-in for the fintech SDK's response: the reply's status and its data parsed into the request's response class.
package com.kingdee.fintech.response.api;

public class KdResponse<T> {
    private final String status;
    private final T data;

    public KdResponse(String status, T data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
