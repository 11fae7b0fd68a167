/*
 * Looks up the organizations on which the current user holds a permission item. The overloads
 * narrow step by step: the view supplies the entity ID, its show parameter supplies the app ID
 * (falling back to "tctrc" when empty), and the last overload calls the permission service with
 * the current user's ID.
 */
package kd.taxc.tctrc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户有权限的组织
 */
public class PermissionUtils {

    /**
     * 查询权限项
     */
    private static final String PERM_QUERY = "47150e89000000ac";

    /**
     * Used as the app ID when the view's show parameter has none.
     */
    private static final String APP_TCTRC = "tctrc";

    /**
     * 当前页面（应用、实体）查询权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view, PERM_QUERY);
    }

    /**
     * 当前页面（应用、实体）指定权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItemId) {
        return getAllPermOrgs(view, view.getEntityId(), permItemId);
    }

    /**
     * 当前应用下指定实体、权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        String appId = view.getFormShowParameter().getAppId();
        // Pages opened without an app ID are checked against this application.
        return getAllPermOrgs(StringUtil.isEmpty(appId) ? APP_TCTRC : appId, entityId, permItemId);
    }

    /**
     * 指定应用、实体、权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        // The user is always the one in the current request context, not a parameter.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
    }
}
