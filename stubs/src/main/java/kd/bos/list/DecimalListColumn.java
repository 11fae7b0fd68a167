// Stand-in for the host platform's decimal column of a list: a zero shows as 0 or as blank.
package kd.bos.list;

import java.math.BigDecimal;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public String format(Object value) {
        if (value == null || !zeroShow && value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }
}
