// Stand-in for the host platform's org unit service: answers from the org structure rows
// (bos_org_structure: view, org, parent) of the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    private static final String STRUCTURE = "bos_org_structure";

    /** The orgs of the view with the number (e.g. "40", the tax orgs). */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "org", new QFilter[] {new QFilter("view.number", "=", viewNumber)})) {
            ids.add(row.getLong("org"));
        }
        return ids;
    }

    /** The orgs below the given ones in the view (all levels), with the given ones if includeSelf. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        DynamicObjectCollection rows = QueryServiceHelper.query(STRUCTURE, "org,parent", new QFilter[] {new QFilter("view", "=", viewId)});
        Set<Long> result = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (level.contains(row.getLong("parent")) && result.add(row.getLong("org"))) {
                    next.add(row.getLong("org"));
                }
            }
            level = next;
        }
        if (includeSelf) {
            Set<Long> withSelf = new LinkedHashSet<>(orgIds);
            withSelf.addAll(result);
            return new ArrayList<>(withSelf);
        }
        result.removeAll(orgIds);
        return new ArrayList<>(result);
    }
}
