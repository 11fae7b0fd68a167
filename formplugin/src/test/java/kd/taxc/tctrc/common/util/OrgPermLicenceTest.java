/*
 * Checks the org helpers against the orgs of common/orgs.json, working through a view of the tctrc
 * app. The tests cover licence refusal, the lists of enabled and permitted orgs, the children of
 * an org and the taxpayer filter. In the checks here a true result goes with a refusal, and the
 * test reads the reason back from the host's messages.
 */
package kd.taxc.tctrc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.formplugin.TestData;

public class OrgPermLicenceTest {

    private FormView view;

    @Before
    public void load() {
        TestData.load("common/orgs.json");
        // a form of the app with no plug-in of its own: the checks run on its view
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tctrc_risk_set_time");
        parameter.setAppId("tctrc");
        view = FormView.open(parameter, null);
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(v -> v.getLong(field)).collect(Collectors.toList());
    }

    @Test
    public void licenceRefusalIsSeen() {
        // Org 101 is enabled and permitted but has no licence, so the check refuses it with a
        // message naming 甲公司.
        assertTrue(LicenseCheckServiceHelper.check("101", view, "tctrc"));
        assertTrue(Host.drain().toString().contains("组织“甲公司”未获得应用“tctrc”的许可"));
        assertEquals(Boolean.TRUE, LicenseCheckServiceHelper.checkBatch(Arrays.asList(101L, 103L), "tctrc").get(103L));
        // 有权限、已启用的组织也因无许可被排除
        assertTrue(OrgCheckUtil.check(view, "101", "tctrc", "tctrc"));
        // Orgs 101 and 103 are both unlicensed, so the batch search keeps none of them.
        assertTrue(OrgCheckUtil.searchCheckBatch(Arrays.asList(101L, 103L), view).isEmpty());
        // No tax org is found, yet the names of the refused orgs are left in the page cache under
        // orgList.
        assertNull(OrgCheckUtil.findTaxOrg(view, view.getPageCache(), 101L));
        assertTrue(view.getPageCache().get("orgList").contains("甲公司"));
        // 组织为空
        assertTrue(OrgCheckUtil.checkById(view, "", "tctrc", "tctrc_risk_run_result"));
        assertTrue(Host.drain().toString().contains("未找到可用的税务组织。"));
    }

    @Test
    public void orgAndPermissionFilters() {
        // 有全部组织权限；只取启用的组织，按长编码排序
        assertEquals(Arrays.asList(100L, 101L, 103L),
                ids(TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true), "id"));
        // Without the enabled filter, the fourth org, 102, is kept as well; the checks below show
        // it is disabled.
        assertEquals(4, TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), false).size());
        // The list of an org's children includes the org itself, so 101 yields 101 and its child
        // 103.
        assertEquals(Arrays.asList(101L, 103L), OrgUtils.getChildrenIds(new ArrayList<>(Arrays.asList(101L))));
        // 纳税人身份
        assertEquals(Arrays.asList(101L, 102L), ids(OrgUtils.getTaxOrgListHasPermission(null), "orgid"));
        assertEquals(Arrays.asList(101L, 102L), OrgCheckUtil.getTaxPayerOrgBatch(Arrays.asList(100L, 101L, 102L, 103L)));
        // Org 103 is missing from the taxpayer list above, and the check returns true, as it does
        // for the other refusals.
        assertTrue(OrgCheckUtil.isTaxPayerAuth(view, "103", true));
        assertTrue(OrgCheckUtil.orgEnable(view, TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", "102")), true));
        assertTrue(Host.drain().toString().contains("组织“乙公司”未启用"));
        assertEquals("0", OrgUtils.getOrgStatusById("102"));
    }
}
