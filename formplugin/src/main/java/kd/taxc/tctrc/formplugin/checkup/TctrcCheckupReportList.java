/*
 * Supports the list of stored check reports. It limits rows to organizations the user may see and
 * shows the start date column as the whole check period. A click on that column opens the check-up
 * page in record mode for the clicked report. The parameters it passes are the ones
 * TctrcCheckupHomePlugin reads in afterCreateNewData to show an existing report instead of
 * computing a new one.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tctrc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class TctrcCheckupReportList extends AbstractListPlugin {

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 根据权限过滤组织
        TaxResult<List<Long>> orgIdResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),
                "tctrc",
                "tctrc_checkup_report_list",
                "47150e89000000ac");
        // Rows are limited to permitted orgs. When the call fails or returns no id, no org is
        // permitted and the list stays empty.
        if (orgIdResult != null && orgIdResult.isSuccess() && CollectionUtils.isNotEmpty(orgIdResult.getData())) {
            qFilters.add(new QFilter("org.id", "in", orgIdResult.getData()));
        } else {
            qFilters.add(new QFilter("org.id", "in", new ArrayList<Long>(0)));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("startdate".equals(columnDesc.getKey())) {
            // 检查周期
            String skssqq = DateUtils.format(data.getDate("startdate"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("enddate"), DateUtils.YYYYMMDD_CHINESE);
            // The start date cell shows both ends, each formatted with YYYYMMDD_CHINESE and joined
            // by a hyphen; other columns keep their default value.
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    /**
     * Only clicks on startdate are handled, and other hyperlink fields keep their default
     * behaviour. The default row detail is cancelled and the report with the clicked primary key
     * is reloaded for its org and dates. The home page then opens in a new main tab with that id
     * and isrecord "true".
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 默认取消打开列表行明细
        if (StringUtils.equals("startdate", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Long sbbid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            DynamicObject report = BusinessDataServiceHelper.loadSingle("tctrc_checkup_report_list", "id,org,startdate,enddate", new QFilter("id", "=", sbbid).toArray());
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("sbbid", sbbid);
            customParams.put("isrecord", Boolean.TRUE.toString());
            customParams.put("org", report.getDynamicObject("org").getLong("id"));
            customParams.put("startdate", report.getDate("startdate"));
            customParams.put("enddate", report.getDate("enddate"));
            param.setFormId("tctrc_checkup_home");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }
}
