/*
 * Checks application licenses for organizations through the tax license service. It turns the
 * service result into a not-licensed flag for one organization, a flag map for many, or the list
 * of organizations in a given license status. Any failed, empty or non-true service answer counts
 * as unlicensed.
 */
package kd.taxc.tctrc.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 组织应用许可（license）校验
 */
public class LicenseCheckServiceHelper {

    /**
     * 校验组织是否有应用的许可
     *
     * @param orgId 组织ID
     * @param view  提示错误的页面，为空时不提示
     * @param appid 应用
     * @return true表示无许可（校验不通过）
     */
    public static boolean check(String orgId, IFormView view, String appid) {
        // orgId must be a numeric string; Long.valueOf throws NumberFormatException on anything
        // else, including null.
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.checkLicense(Long.valueOf(orgId), appid);
        if (result != null && result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            return false;
        }
        if (view != null) {
            // The organization name is looked up only when a message will be shown. If the
            // organization is not found, its id string is shown instead.
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(orgId))});
            String orgName = org == null ? orgId : org.getString("name");
            view.showErrorNotification(String.format(ResManager.loadKDString("组织“%1$s”未获得应用“%2$s”的许可，请联系管理员。",
                    "LicenseCheckServiceHelper_0", "taxc-tctrc-common", new Object[0]), orgName, appid));
        }
        return true;
    }

    /**
     * 批量校验许可
     *
     * @return key组织ID，value为true表示无许可（校验不通过）
     */
    public static Map<Long, Boolean> checkBatch(List<Long> orgIds, String appid) {
        Map<Long, Boolean> checkMap = new HashMap<>(orgIds.size());
        TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkLicenseBatch(orgIds, appid);
        // A failed call or null data becomes an empty map, so every organization is then reported
        // as unlicensed.
        Map<Long, Boolean> licensed = result != null && result.isSuccess() && result.getData() != null ? result.getData() : new HashMap<>();
        for (Long orgId : orgIds) {
            // Example: orgIds [1, 2] with service data {1: true} gives {1: false, 2: true}.
            // Repeated ids collapse to one key.
            checkMap.put(orgId, !Boolean.TRUE.equals(licensed.get(orgId)));
        }
        return checkMap;
    }

    /**
     * 应用许可为指定状态的组织
     */
    public static List<Long> getOrgByAppId(String appid, String status) {
        TaxResult<List<Long>> result = TaxcLicenseCheckDataServiceHelper.getOrgByAppId(appid, status);
        // An empty list comes back as null, the same as a failed call, so callers must test for
        // null.
        return result != null && result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData()) ? result.getData() : null;
    }
}
