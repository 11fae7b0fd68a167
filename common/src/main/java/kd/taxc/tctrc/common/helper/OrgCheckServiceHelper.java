/*
 * Validates organizations against platform data. It picks a default organization from the
 * permitted ones, checks taxpayer status against the tax entity list, and checks enablement for
 * one organization or many. Each check returns true when it fails, and the single-organization
 * checks can show an error notification on the given view.
 */
package kd.taxc.tctrc.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.enums.BooleanEnum;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 组织校验：启用、纳税人身份、默认组织
 */
public class OrgCheckServiceHelper {

    private static final String BOS_ORG = "bos_org";

    /**
     * 默认组织：传入组织在有权限的组织中时取它，否则取第一个有权限的组织，没有时返回null
     */
    public static Long setDefaultOrg(IFormView view, Long orgid, DynamicObjectCollection permOrgs) {
        // Example: permitted ids [10, 20] give 20 for orgid 20, and 10 for orgid 30 or null. The
        // order of permOrgs decides the fallback.
        if (EmptyCheckUtils.isEmpty(permOrgs)) {
            return null;
        }
        for (DynamicObject permOrg : permOrgs) {
            if (orgid != null && orgid == permOrg.getLong("id")) {
                return orgid;
            }
        }
        return permOrgs.get(0).getLong("id");
    }

    /**
     * 返回true表示组织不是具有纳税人身份的税务主体
     */
    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean needErrorMsg) {
        // The taxpayer entity ids are queried on every call, and orgId must be a numeric string or
        // Long.valueOf throws.
        if (TaxcMainServiceHelper.queryTaxcMainOrgIdsByTaxpayer().contains(Long.valueOf(orgId))) {
            return false;
        }
        if (needErrorMsg && view != null) {
            // The organization name is looked up only on this failing path with a message, falling
            // back to the id text when the organization is not found.
            view.showErrorNotification(String.format(ResManager.loadKDString("组织“%s”不是具有纳税人身份的税务主体，请先维护税务主体信息。",
                    "OrgCheckServiceHelper_0", "taxc-tctrc-common", new Object[0]), getOrgName(Long.valueOf(orgId))));
        }
        return true;
    }

    /**
     * 返回true表示组织未启用（或未找到）
     *
     * @param org 组织查询结果（字段id、name、status）
     */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg) {
        // Only the first row is examined, and it passes only when its status text equals "1"; an
        // empty collection fails.
        if (EmptyCheckUtils.isNotEmpty(org) && BooleanEnum.YES.getCode().equals(org.get(0).getString("status"))) {
            return false;
        }
        if (needErrorMsg && view != null) {
            // With no rows, the message shows an empty name.
            String name = EmptyCheckUtils.isEmpty(org) ? "" : org.get(0).getString("name");
            view.showErrorNotification(String.format(ResManager.loadKDString("组织“%s”未启用。",
                    "OrgCheckServiceHelper_1", "taxc-tctrc-common", new Object[0]), name));
        }
        return true;
    }

    /**
     * 批量校验组织启用
     *
     * @return key组织ID，value为true表示未启用（校验不通过）
     */
    public static Map<Long, Boolean> orgEnableBatch(List<Long> orgIds) {
        // Every id starts as failing, so ids missing from bos_org or not enabled stay true, and
        // the query then flips enabled ones to false. Example: [1, 2] with only 1 enabled gives
        // {1: false, 2: true}.
        Map<Long, Boolean> checkMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            checkMap.put(orgId, Boolean.TRUE);
        }
        DynamicObjectCollection enabled = QueryServiceHelper.query(BOS_ORG, "id", new QFilter[]{
                new QFilter("id", QCP.in, orgIds), new QFilter("enable", QCP.equals, BooleanEnum.YES.getCode())});
        for (DynamicObject org : enabled) {
            checkMap.put(org.getLong("id"), Boolean.FALSE);
        }
        return checkMap;
    }

    private static String getOrgName(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(BOS_ORG, "name", new QFilter[]{new QFilter("id", QCP.equals, orgId)});
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }
}
