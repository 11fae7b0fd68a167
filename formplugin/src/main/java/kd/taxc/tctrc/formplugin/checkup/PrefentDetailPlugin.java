/*
 * Fills the "datagridapyhmx" grid with tax preference detail rows in one of two modes, chosen by
 * the "isrecord" custom parameter. When it equals "true", rows are rebuilt from the entries of the
 * "tctrc_preference_record" records saved under the "sbbid" parameter. In any other case, details
 * and their totals are queried for the parent view's org and date range, filtered, and shown with
 * a total row at the end. The same rows are copied into a new record, which replaces the stored
 * record for that sbbid. The replay mode therefore only has data after a live bind has finished
 * for that sbbid.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.tctsa.PredetailConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctsa.yhmx.YhmxServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.checkup.HealthUtil;

import org.apache.commons.lang3.BooleanUtils;

public class PrefentDetailPlugin extends AbstractFormPlugin  implements DataGridBindDataListener {
    private static Log logger = LogFactory.getLog(PrefentDetailPlugin.class);
    /**
     * Field keys shared by the grid columns, the saved record entries and the queried sum row, so
     * one key reads and writes the same value in each place.
     */
    private final static String AMOUNT = "amount";
    private final static String PREFERENTTAX = "preferenttax";
    private final static String AMOUNTINCOME = "amountincome";
    @Override
    public void initialize() {
        // Registering here makes the grid call dataGridBindData whenever it needs data.
        DataGrid dataGrid = getControl("datagridapyhmx");
        dataGrid.addBindDataListener(this);
    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        logger.info("优惠明细开始-PrefentDetailPlugin");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String sbbid = (String)customParams.get("sbbid");
        String isrecord = (String)customParams.get("isrecord");
        // The match is exact and case-sensitive, so a missing or null "isrecord" takes the
        // live-query branch.
        if(Boolean.TRUE.toString().equals(isrecord)){
            // sbbid must be a numeric string; Long.parseLong throws on null or other text.
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_preference_record", MetadataUtil.getAllSubFieldString("tctrc_preference_record"), new QFilter[]{qFilter});

            DataGridRowBuilder builder = e.getDataGridRowBuilder();
            // One counter runs across the entries of every loaded record, so "rk" is zero-based
            // and "seq" one-based over the whole grid.
            int index = 0;
            List<Object> rowDataList =new ArrayList<>(10);
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObject : dynamicObjectCollection) {
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk",index);
                    row.setValue("seq",index + 1);
                    row.setValue("org", entryObject.getString("org"));
                    row.setValue("taxationsysid", entryObject.getString("taxationsysid"));
                    row.setValue("taxcategoryid", entryObject.getString("taxcategoryid"));
                    row.setValue("skssqq", entryObject.getString("skssqq"));
                    row.setValue("statisticprotid", entryObject.getString("statisticprotid"));
                    row.setValue("preferenttype", entryObject.getString("preferenttype"));
                    // The live branch stores income and preferential tax unscaled, so they are
                    // rounded to two places HALF_UP here, e.g. 12.345 becomes 12.35.
                    row.setValue(AMOUNTINCOME, entryObject.getBigDecimal(AMOUNTINCOME).setScale(2, RoundingMode.HALF_UP));
                    row.setValue(PREFERENTTAX, entryObject.getBigDecimal(PREFERENTTAX).setScale(2, RoundingMode.HALF_UP));
                    // Amount is not rescaled because the live branch already stores it at two
                    // decimals.
                    row.setValue(AMOUNT, entryObject.getBigDecimal(AMOUNT));
                    rowDataList.add(row.get());
                    index++;
                }
            }
            e.setData(rowDataList);
        }else {
            // If the parent input fails the check, the method returns without setting grid data,
            // and the stored record is left unchanged.
            boolean checkInput = HealthUtil.checkInput(this.getView().getParentView());
            if(BooleanUtils.isFalse(checkInput)){
                return;
            }
            // 获取父页面的主组织
            Long orgId = this.getView().getParentView().getModel().getDataEntity().getLong("org.id");
            // 获取父页面的起始日期
            Date start = this.getView().getParentView().getModel().getDataEntity().getDate("startdate");
            // 获取父页面的结束日期
            Date end = this.getView().getParentView().getModel().getDataEntity().getDate("enddate");
            // The adjusted end date is used by both the detail query and the sum query below, so
            // the rows and the totals cover the same range.
            end = HealthUtil.getLastDateOfMonth(end);
            // 查询分录数据
            TaxResult<List<DynamicObject>> detailResult = YhmxServiceHelper.queryPreferentDetail(orgId, start, end, "taxcategoryid.name, skssqq");
            // A null, failed or empty result ends the bind here, before the delete and save at the
            // end, so an earlier saved record for this sbbid survives.
            if (null == detailResult || !detailResult.isSuccess() || CollectionUtils.isEmpty(detailResult.getData())) {
                logger.info("查询已享税收优惠明细:无数据");
                return;
            }
            List<DynamicObject> data = detailResult.getData();
            // 收入金额，优惠税金，税收优惠分摊总计合计
            TaxResult<List<DynamicObject>> sumResult = YhmxServiceHelper.queryPreferentDetailsum(orgId, start, end, null);
            if (null == sumResult || !sumResult.isSuccess() || CollectionUtils.isEmpty(sumResult.getData())) {
                logger.info("查询已享税收优惠明细:无合计数据");
                return;
            }
            // Only the first row of the sum result is read; it supplies the three totals of the
            // final row.
            DynamicObject amountSum = sumResult.getData().get(0);

            // 优惠明细表单保存数据
            DynamicObject preferenceRecord = BusinessDataServiceHelper
                    .newDynamicObject("tctrc_preference_record");
            // Every fresh bind saves the record of this sbbid anew; the record of an earlier bind
            // is deleted first, so replay mode shows the entries once.
            preferenceRecord.set("sbbid", Long.parseLong(sbbid));
            // Maps stored preference type values to their localized names; a value missing from
            // the map is shown and saved as the raw value instead.
            Map<String, String> comboItems = getComboItems("tctsa_preferentdetail");

            // 返回前端数据
            List<Object> rowDataList = new ArrayList(data.size());

            int index = 0;
            DataGridRowBuilder builder = e.getDataGridRowBuilder();
            DynamicObjectCollection entryCollection = preferenceRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : data) {
                // A detail is kept only if its preference code name is non-empty and its income
                // and preferential tax are not both zero, e.g. income 0 with tax 5 is kept and
                // income 0 with tax 0 is skipped.
                if(!StringUtils.isEmpty(detail.getString("entryentity.statisticprotid.name")) && !(detail.getBigDecimal("entryentity.amountincome").compareTo(BigDecimal.ZERO)==0 && detail.getBigDecimal("entryentity.preferenttax").compareTo(BigDecimal.ZERO)==0 )){
                    // 保存的预览数据分录
                    DynamicObject dynamicObject = entryCollection.addNew();
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk",index);
                    row.setValue("seq",index + 1);
                    // 主组织
                    row.setValue("org", detail.getString("org.name"));
                    // 财税机构
                    row.setValue("taxationsysid", detail.getString("taxationsysid.name"));
                    // 税种
                    row.setValue("taxcategoryid", detail.getString("taxcategoryid.name"));
                    // 所属期间
                    row.setValue("skssqq", DateUtils.format(detail.getDate("skssqq"), HealthUtil.getYyyymmddChinese()) + "-" + DateUtils.format(detail.getDate("skssqz"), HealthUtil.getYyyymmddChinese()));
                    // 税收优惠代码
                    row.setValue("statisticprotid", detail.getString("entryentity.statisticprotid.name"));
                    // 税收优惠类型优惠代码
                    row.setValue("preferenttype", comboItems.get(detail.getString("entryentity.preferenttype")) == null ? detail.getString("entryentity.preferenttype") : comboItems.get(detail.getString("entryentity.preferenttype")));
                    // 收入金额
                    row.setValue(AMOUNTINCOME, detail.getBigDecimal("entryentity.amountincome"));
                    // 优惠税金
                    row.setValue(PREFERENTTAX, detail.getBigDecimal("entryentity.preferenttax"));
                    // 税收优惠分摊总计
                    BigDecimal amountincomeentry =  detail.getBigDecimal("entryentity.amountincome") == null ? BigDecimal.ZERO : detail.getBigDecimal("entryentity.amountincome");
                    // Nulls count as zero only for the allocation total; the income and tax
                    // columns above still get the raw values.
                    BigDecimal preferenttaxentry =   detail.getBigDecimal("entryentity.preferenttax") == null ? BigDecimal.ZERO :  detail.getBigDecimal("entryentity.preferenttax");
                    // Allocation total is income × PredetailConstant.RATIO plus preferential tax,
                    // rounded to two places HALF_UP, e.g. income 0 and tax 10.005 give 10.01.
                    row.setValue(AMOUNT, amountincomeentry.multiply(PredetailConstant.RATIO).add(preferenttaxentry).setScale(2, RoundingMode.HALF_UP));
                    rowDataList.add(row.get());
                    index++;

                    // 保存数据
                    dynamicObject.set("org", detail.getString("org.name"));
                    // 财税机构
                    dynamicObject.set("taxationsysid", detail.getString("taxationsysid.name"));
                    // 税种
                    dynamicObject.set("taxcategoryid", detail.getString("taxcategoryid.name"));
                    // 所属期间
                    dynamicObject.set("skssqq", DateUtils.format(detail.getDate("skssqq"), HealthUtil.getYyyymmddChinese()) + "-" + DateUtils.format(detail.getDate("skssqz"), HealthUtil.getYyyymmddChinese()));
                    // 税收优惠代码
                    dynamicObject.set("statisticprotid", detail.getString("entryentity.statisticprotid.name"));
                    // 税收优惠类型优惠代码
                    dynamicObject.set("preferenttype", comboItems.get(detail.getString("entryentity.preferenttype")) == null ? detail.getString("entryentity.preferenttype") : comboItems.get(detail.getString("entryentity.preferenttype")));
                    // 收入金额
                    dynamicObject.set(AMOUNTINCOME, detail.getBigDecimal("entryentity.amountincome"));
                    // 优惠税金
                    dynamicObject.set(PREFERENTTAX, detail.getBigDecimal("entryentity.preferenttax"));
                    // 税收优惠分摊总计
                    dynamicObject.set(AMOUNT, amountincomeentry.multiply(PredetailConstant.RATIO).add(preferenttaxentry).setScale(2, RoundingMode.HALF_UP));
                }
            }
            // The total row is always appended, even when the filter kept no details; its rk and
            // seq follow on from the last detail row.
            DynamicObject dynamicObject = entryCollection.addNew();
            DataGridRow row = builder.buildRow();
            row.setValue("rk",index);
            row.setValue("seq",index + 1);
            // 主组织
            row.setValue("org",  HealthUtil.getSumRowFlag());
            // 收入金额
            row.setValue(AMOUNTINCOME, amountSum.get("amountincome"));
            // 优惠税金
            row.setValue(PREFERENTTAX, amountSum.get(PREFERENTTAX));
            // 税收优惠分摊总计
            row.setValue(AMOUNT, amountSum.getBigDecimal(AMOUNT).setScale(2, RoundingMode.HALF_UP));
            // The total row has only the org marker and the three amounts, and its amounts come
            // from the sum query rather than from the kept rows.
            rowDataList.add(row.get());

            // 保存数据
            dynamicObject.set("org",  HealthUtil.getSumRowFlag());
            // 收入金额
            dynamicObject.set(AMOUNTINCOME, amountSum.get("amountincome"));
            // 优惠税金
            dynamicObject.set(PREFERENTTAX, amountSum.get(PREFERENTTAX));
            // 税收优惠分摊总计
            dynamicObject.set(AMOUNT, amountSum.getBigDecimal(AMOUNT).setScale(2, RoundingMode.HALF_UP));

            // Runs only after every row is built. Deleting by the same sbbid before saving keeps a
            // single stored record per sbbid.
            DeleteServiceHelper.delete("tctrc_preference_record", new QFilter[]{new QFilter("sbbid", "=", Long.parseLong(sbbid))});
            SaveServiceHelper.save(new DynamicObject[]{preferenceRecord});

            // This is the only place the live branch hands rows to the grid; every early return
            // leaves the grid without data.
            e.setData(rowDataList);
            logger.info("优惠明细结束-PrefentDetailPlugin");
        }

    }

    /**
     * 获取固定下拉框选项
     */
    private Map<String, String> getComboItems(String entityid) {
        // Searches every entity of the given form's metadata, header and entries alike. Any
        // property named "preferenttype" must be a ComboProp, or the cast throws. Its item values
        // map to their localized names, and a later match overwrites equal keys. Unknown metadata
        // yields an empty map.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        Map<String, String> comboitemmap = new HashMap<>();
        if (mainEntityType != null) {
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType entityType = entry.getValue();
                DataEntityPropertyCollection properties = entityType.getProperties();
                for (IDataEntityProperty property : properties) {
                    if (("preferenttype").equals(property.getName())) {
                        ((ComboProp) property).getComboItems().stream().forEach(object -> {
                            comboitemmap.put(object.getValue(), object.getName().getLocaleValue());
                        });
                    }
                }

            }


        }
        return comboitemmap;
    }
}
