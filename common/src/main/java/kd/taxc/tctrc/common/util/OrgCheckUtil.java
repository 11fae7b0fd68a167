/*
 * Checks whether tax organizations can be used from a form view. The single-organization checks
 * run a fixed sequence and stop at the first failure, showing its error on the view and returning
 * true. The sequence is: missing id, data permission, license, enablement, and for two of them
 * taxpayer identity. A false result means every step passed. The batch methods build one set of
 * organization ids per check and intersect them, returning the ids that pass all checks.
 * findTaxOrg uses a batch check to pick a default organization, preferring the business unit it is
 * given.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tctrc.common.enums.LicenseTaxEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.helper.OrgCheckServiceHelper;
import kd.taxc.tctrc.common.helper.TaxcMainServiceHelper;

public class OrgCheckUtil {
    private static final Log logger = LogFactory.getLog(OrgCheckUtil.class);

    // 无权限,无license,不启用
    public static boolean checkById(IFormView view, String orgId, String appid, String entityid) {
        // The organization is queried before the id is validated, and its first row's name is read
        // only for the permission error message, so that branch expects the id to match at least
        // one row.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 组织ID为空
        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_3", "taxc-tctrc-common", new Object[0]));
            return true;
        }
        // 组织无权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, entityid, "4715a0df000000ac");
        // Passes when the user has rights to all organizations or the id is in the permitted list;
        // Long.parseLong needs orgId to be numeric here, otherwise a NumberFormatException is
        // thrown instead of a notification.
        if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作，请联系管理员进行用户授权。",
                    "OrgCheckUtil_2", "taxc-tctrc-common", new Object[0]), org.get(0).getString("name")));
            return true;
        }
        // 无license
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }
        // 不启用
        if (orgEnable(view, org, true)) {
            return true;
        }
        return false;
    }

    // 无权限,无license,不启用,未纳税人身份
    public static boolean checkByElseForm(IFormView view, String orgId, String appid, String categoryType, String formid) {
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 组织ID为空
        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_3", "taxc-tctrc-common", new Object[0]));
            return true;
        }
        // 组织无权限
        // 权限校验方法不同
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, formid, "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作，请联系管理员进行用户授权。",
                    "OrgCheckUtil_2", "taxc-tctrc-common", new Object[0]), org.get(0).getString("name")));
            return true;
        }
        // 无license
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }
        // 不启用
        if (orgEnable(view, org, true)) {
            return true;
        }
        // 未纳税人身份
        if (isTaxPayerAuth(view, orgId, true)) {
            return true;
        }
        return false;
    }

    /**
     * 设置默认的组织
     */
    public static Long setDefaultOrg(IFormView view, Long orgid, DynamicObjectCollection permOrgs) {
        return OrgCheckServiceHelper.setDefaultOrg(view, orgid, permOrgs);
    }

    // 无权限,无license,不启用,未纳税人身份
    public static boolean check(IFormView view, String orgId, String appid, String categoryType) {
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 组织ID为空
        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_3", "taxc-tctrc-common", new Object[0]));
            return true;
        }
        // 组织无权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
        } else {
            view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作，请联系管理员进行用户授权。",
                    "OrgCheckUtil_2", "taxc-tctrc-common", new Object[0]), org.get(0).getString("name")));
            return true;
        }
        // 无license
        if (LicenseCheckServiceHelper.check(orgId, view, appid)) {
            return true;
        }
        // 不启用
        if (orgEnable(view, org, true)) {
            return true;
        }
        // 未纳税人身份
        if (isTaxPayerAuth(view, orgId, true)) {
            return true;
        }
        return false;
    }

    private static String getCategoryentName(String categoryType) {
        String res = "";
        switch (categoryType) {
            case "qysds": {
                res = ResManager.loadKDString("企业所得税", "OrgCheckUtil_4", "taxc-tctrc-common", new Object[0]);
                break;
            }
            case "tcvat":
            case "zzs": {
                res = ResManager.loadKDString("增值税", "OrgCheckUtil_8", "taxc-tctrc-common", new Object[0]);
                break;
            }
            case "fjsf": {
                res = ResManager.loadKDString("附加税", "OrgCheckUtil_7", "taxc-tctrc-common", new Object[0]);
                break;
            }
            case "xfs": {
                res = ResManager.loadKDString("消费税", "OrgCheckUtil_9", "taxc-tctrc-common", new Object[0]);
                break;
            }
            case "fcscztdsys": {
                res = ResManager.loadKDString("房产税", "OrgCheckUtil_6", "taxc-tctrc-common", new Object[0]);
                break;
            }
            case "yhs": {
                res = ResManager.loadKDString("印花税", "OrgCheckUtil_5", "taxc-tctrc-common", new Object[0]);
                break;
            }
            default:
                res = "xxxx";
        }
        return res;
    }

    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid, String categoryType) {
        return withoutLicenseCheck(view, orgId, appid, categoryType, true);
    }

    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid, String categoryType, boolean needErrorMsg) {
        return false;
    }

    // 返回true表示有异常
    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean needErrorMsg) {
        return OrgCheckServiceHelper.isTaxPayerAuth(view, orgId, needErrorMsg);
    }

    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg) {
        return OrgCheckServiceHelper.orgEnable(view, org, needErrorMsg);
    }

    /**
     * Takes the helper's taxpayer organization list and narrows it in place to the requested ids,
     * keeping the helper's order. For example, taxpayer ids [1, 2, 3] and requested [2, 3, 4] give
     * [2, 3].
     */
    public static List<Long> getTaxPayerOrgBatch(List<Long> orgids) {
        List<Long> taxPayerOrgs = TaxcMainServiceHelper.queryTaxcMainOrgIdsByTaxpayer();
        taxPayerOrgs.retainAll(orgids);
        return taxPayerOrgs;
    }

    public static List<Long> searchCheckBatch(List<Long> orgIds, IFormView view) {
        // Uses the default permission item and checks permission, license, enablement and taxpayer
        // identity in mode 1.
        return searchCheckBatch(orgIds, view, "47150e89000000ac");
    }

    /**
     * 查询有权限且通过校验的税务组织，优先返回业务单元组织，否则返回第一个
     */
    public static String findTaxOrg(IFormView view, IPageCache pageCache, Long unitOrgId) {
        // The risk-assignment entity uses its own permission item; every other entity uses the
        // default one that searchCheckBatch also uses.
        String perm = StringUtil.equals("tctrc_risk_assign", view.getEntityId()) ? "47156aff000000ac" : "47150e89000000ac";
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view, perm);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgResult, true);
        // The full permitted list is cached under "orgList" before any validation, so the cache
        // holds organizations that may later fail the license check.
        pageCache.put("orgList", SerializationUtils.toJsonString(col));
        if (!CollectionUtils.isEmpty(col)) {
            List<Long> orgids = col.stream().map((v) -> v.getLong("id")).collect(Collectors.toList());
            // Taxpayer identity is not checked here, and enablement is not part of
            // searchCheckBatch2, so a chosen organization has passed only permission and license
            // checks.
            List<Long> checkResult = searchCheckBatch2(orgids, view, perm, false, unitOrgId);
            if (EmptyCheckUtils.isNotEmpty(checkResult)) {
                // 取用户选择的业务单元
                if (checkResult.contains(unitOrgId)) {
                    logger.info(unitOrgId + "取业务单元OrgCheckUtil");
                    return String.valueOf(unitOrgId);
                }
                logger.info("{}取第一个税务组织OrgCheckUtil{}", unitOrgId, checkResult.get(0));
                // checkResult is built from a HashSet, so its first element follows set iteration
                // order rather than the order of the queried organization list.
                return String.valueOf(checkResult.get(0));
            }
        }
        // Null means no permitted organization passed the checks, including the case where the
        // permitted list is empty.
        return null;
    }


    /**
     * Intersects permission and license results, and optionally taxpayer results, for the given
     * ids. unitOrgId does not change the result; it is only used to log why that organization
     * would be excluded.
     */
    private static List<Long> searchCheckBatch2(List<Long> orgIds, IFormView view, String perm, boolean checkTaxPayer, Long unitOrgId) {
        if (!orgIds.contains(unitOrgId)) {
            logger.info(unitOrgId + "该组织不在有权限的组织结果集中。OrgCheckUtil.orgIds");
        }
        List<Set<Long>> orgResList = new ArrayList<>(10);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view, perm);
        List<Long> permOrg;
        // Without all-organization rights, only the input ids found in the permitted list remain;
        // with them, the input list itself is used as the permitted set.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            permOrg = orgIds.stream().filter(hasPermOrgs::contains).collect(Collectors.toList());
        } else {
            permOrg = orgIds;
        }
        String appid = view.getFormShowParameter().getAppId();
        logger.info("OrgCheckUtil.getAppId={}",appid);
        // The app id from the form's show parameters decides whether a license check applies at
        // all.
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appid);

        List<Long> licenseOrg = new ArrayList<>(orgIds.size());
        // When the app id maps to no license enum, every input id counts as licensed.
        if (EmptyCheckUtils.isEmpty(taxEnum)) {
            logger.info("不校验license.OrgCheckUtil");
            licenseOrg.addAll(orgIds);
        } else {
            logger.info("获取已授权的license.OrgCheckUtil");
            // A false value in the returned map marks an organization that passed, so only the
            // false entries are kept.
            Map<Long, Boolean> licenseCheckMap = LicenseCheckServiceHelper.checkBatch(orgIds, appid);
            // 过滤掉未授权的组织
            licenseOrg.addAll(licenseCheckMap.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toList()));
        }
        orgResList.add(new HashSet<>(permOrg));
        orgResList.add(new HashSet<>(licenseOrg));

        // Only when checkTaxPayer is true does a third set join the intersection, which can shrink
        // the result further.
        if (checkTaxPayer) {
            List<Long> taxPayerOrg = getTaxPayerOrgBatch(orgIds);
            orgResList.add(new HashSet<>(taxPayerOrg));
            if (!taxPayerOrg.contains(unitOrgId)) {
                logger.info("{}该组织不是纳税主体。OrgCheckUtil.enableOrg", unitOrgId);
            }
        }
        if (!permOrg.contains(unitOrgId)) {
            logger.info("{}没有该组织的权限。OrgCheckUtil.permOrg", unitOrgId);
        }
        if (!licenseOrg.contains(unitOrgId)) {
            logger.info("{}没有该组织的license。OrgCheckUtil.licenseOrg", unitOrgId);
        }

        // 取各校验结果的交集
        Set<Long> commonOrgs = orgResList.stream().reduce((kept, next) -> {
            // retainAll narrows the first set in place, so the reduction yields the intersection.
            // For example, permissions {1, 2, 3} and licenses {2, 3, 4} give {2, 3}. Each set is a
            // new HashSet, so no caller list is changed.
            kept.retainAll(next);
            return kept;
        }).orElseGet(Collections::emptySet);
        return new ArrayList<>(commonOrgs);
    }

    /**
     * Same intersection as searchCheckBatch2, plus an enablement set. checkTaxPayer selects the
     * taxpayer filter: 1 uses the taxpayer list, 2 uses the main tax organization list, and any
     * other value adds no taxpayer set.
     */
    private static List<Long> searchCheckBatchDetail(List<Long> orgIds, IFormView view, String perm, int checkTaxPayer) {
        List<Set<Long>> orgResList = new ArrayList<>(10);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view, perm);
        List<Long> permOrg;
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            permOrg = orgIds.stream().filter(hasPermOrgs::contains).collect(Collectors.toList());
        } else {
            permOrg = orgIds;
        }
        // license
        String appid = view.getFormShowParameter().getAppId();
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appid);

        List<Long> licenseOrg = new ArrayList<>(orgIds.size());
        if (EmptyCheckUtils.isEmpty(taxEnum)) {
            licenseOrg.addAll(orgIds);
        } else {
            Map<Long, Boolean> licenseCheckMap = LicenseCheckServiceHelper.checkBatch(orgIds, appid);
            // 过滤掉未授权的组织
            licenseOrg.addAll(licenseCheckMap.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toList()));
        }
        // 组织启用
        List<Long> enableOrg = new ArrayList<>(orgIds.size());
        // The enablement map follows the license map convention, so entries whose value is false
        // are the enabled organizations that pass.
        Map<Long, Boolean> orgCheckMap = OrgCheckServiceHelper.orgEnableBatch(orgIds);
        enableOrg.addAll(orgCheckMap.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).collect(Collectors.toList()));

        orgResList.add(new HashSet<>(permOrg));
        orgResList.add(new HashSet<>(licenseOrg));
        orgResList.add(new HashSet<>(enableOrg));


        // Both modes produce lists already restricted to orgIds, so they only narrow the
        // intersection.
        if (checkTaxPayer == 1) {
            List<Long> taxPayerOrg = getTaxPayerOrgBatch(orgIds);
            orgResList.add(new HashSet<>(taxPayerOrg));
        } else if (checkTaxPayer == 2) {
            // The returned list is narrowed in place to the requested ids. For example, main
            // organizations [5, 6] with requested [6, 7] leave [6].
            List<Long> taxPayerOrg = TaxcMainServiceHelper.queryTaxcMainOrgIds();
            taxPayerOrg.retainAll(orgIds);
            orgResList.add(new HashSet<>(taxPayerOrg));
        }
        // 取各校验结果的交集
        Set<Long> commonOrgs = orgResList.stream().reduce((kept, next) -> {
            kept.retainAll(next);
            return kept;
        }).orElseGet(Collections::emptySet);
        // The result order follows HashSet iteration, not the order of orgIds.
        return new ArrayList<>(commonOrgs);
    }

    public static List<Long> searchCheckBatch(List<Long> orgIds, IFormView view, String perm) {
        // Mode 1 filters by the taxpayer organization list.
        return searchCheckBatchDetail(orgIds, view, perm, 1);
    }
    public static List<Long> searchCheckBatchTwo(List<Long> orgIds, IFormView view, String perm) {
        // Mode 2 filters by the broader main tax organization list instead of the taxpayer list.
        return searchCheckBatchDetail(orgIds, view, perm, 2);
    }
}
