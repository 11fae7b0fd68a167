// Stand-in for the base tax module's service result: a code and the data.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {
    private final String code;
    private final T data;

    public TaxResult(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), data);
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
