// Stand-in for the base tax module's tax preference constants.
package kd.taxc.bdtaxr.common.constant.tctsa;

import java.math.BigDecimal;

public class PredetailConstant {
    /** The corporate income tax rate: turns an income reduction into the tax it saves. */
    public static final BigDecimal RATIO = new BigDecimal("0.25");
}
