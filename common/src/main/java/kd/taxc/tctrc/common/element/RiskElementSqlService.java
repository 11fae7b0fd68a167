/*
 * Subclass of the element query service whose only change is reporting user type "0".
 */
package kd.taxc.tctrc.common.element;

/**
 * 风险计算用的元素取数：元素结果按使用类型 "0" 保存和查询，与风险结果界面读取的一致。
 */
public class RiskElementSqlService extends ElementSqlService {

    @Override
    protected String getUserType() {
        return "0";
    }
}
