// Stand-in for the host platform's permission service: the current user has permission on all
// orgs (the rows of bos_org), whatever the app, entity and permission item.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgIds.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgIds);
    }
}
