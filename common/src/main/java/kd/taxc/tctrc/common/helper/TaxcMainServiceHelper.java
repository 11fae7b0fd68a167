/*
 * Reads tax-main records. queryDiy passes a caller's filters and fields straight through. The
 * org-id queries all go through queryOrgIds, which selects only orgid, removes duplicates and
 * returns a mutable ArrayList. The variants differ only in the filters they build: none, taxpayer
 * flag, or org attributes optionally limited to given orgs.
 */
package kd.taxc.tctrc.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 税务主体（纳税主体）查询
 */
public class TaxcMainServiceHelper {

    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * 税务主体的组织及其税务机关地区、行业
     */
    public static final String orgAreaIndustryFields = "id,orgid,orgid.name as orgname,taxcarea,taxcarea.name as taxcareaname,hangye,hangye.name as hangyename";

    /**
     * 按条件查询税务主体
     */
    public static DynamicObjectCollection queryDiy(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query(TCTB_TAX_MAIN, selectFields, filters);
    }

    /**
     * 所有税务主体的组织ID
     */
    public static List<Long> queryTaxcMainOrgIds() {
        // Null filters mean no condition, so the org of every tax main is returned.
        return queryOrgIds(null);
    }

    /**
     * 具有纳税人身份的税务主体的组织ID
     */
    public static List<Long> queryTaxcMainOrgIdsByTaxpayer() {
        return queryOrgIds(new QFilter[]{new QFilter("taxorg.istaxpayer", QCP.equals, BooleanEnum.YES.getCode())});
    }

    /**
     * 具有任一组织属性的税务主体的组织ID，组织ID列表不为空时只在其中查找
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // The attribute filter is always applied. Orgattr is a multi-select field, so one tax main
        // may match through several attributes, and the distinct below collapses those repeats.
        filters.add(new QFilter("orgattr.fbasedataid", QCP.in, orgAttrIds));
        // A null or empty orgIds list adds no org condition, so the search covers all tax mains
        // rather than returning nothing.
        if (EmptyCheckUtils.isNotEmpty(orgIds)) {
            filters.add(new QFilter("orgid", QCP.in, orgIds));
        }
        return queryOrgIds(filters.toArray(new QFilter[0]));
    }

    private static List<Long> queryOrgIds(QFilter[] filters) {
        // distinct keeps the first occurrence of each org id, in query order.
        return queryDiy(filters, "orgid").stream().map(v -> v.getLong("orgid")).distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
