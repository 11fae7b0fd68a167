// Stand-in for the fintech SDK's request description: the path to call and the class its reply data is parsed into.
package com.kingdee.fintech.request.info;

public interface RequestInfo<T> {
    String getPath();

    String getServiceId();

    Class<T> getResponseClass();
}
