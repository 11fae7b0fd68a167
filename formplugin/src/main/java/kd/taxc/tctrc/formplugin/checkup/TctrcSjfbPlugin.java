/*
 * Fills the tax-detail data grid "datagridap" with one row per tax type, giving its summed amount
 * bqybtse and its share of the total, followed by a summary row. When isrecord is "true", rows
 * come from a saved tctrc_taxation_record for the sbbid in the form's custom parameters. Otherwise
 * they come from SjfbTctbServiceHelper.querysjfb over the organization and period read from the
 * parent view. In the query case the same values are written into a new record that replaces any
 * earlier one for that sbbid, so a later replay shows them unchanged. dataGridBindData runs only
 * after initialize has registered this plugin as the grid's bind-data listener.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.sjmx.SjfbTctbServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.common.checkup.HealthUtil;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 税金明细
 *
 */
public class TctrcSjfbPlugin extends AbstractFormPlugin implements DataGridBindDataListener {

    private static Log logger = LogFactory.getLog(TctrcSjfbPlugin.class);

    /**
     * Field key of the per-tax amount, shared by the query result, the grid and the saved record;
     * RATIO likewise names the share column in the grid and the record.
     */
    private final static String BQYBTSE = "bqybtse";
    private final static String RATIO = "ratio";


    @Override
    public void initialize() {
        DataGrid dataGrid = this.getControl("datagridap");
        // Without this registration the grid never calls dataGridBindData and stays empty.
        dataGrid.addBindDataListener(this);
    }

    /**
     * 数据绑定
     */
    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        logger.info("税金明细开始-TctrcSjfbPlugin");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // sbbid and isrecord arrive as strings in the custom parameters; sbbid must be numeric in
        // both branches, since each parses it with Long.parseLong.
        String sbbid = (String) customParams.get("sbbid");
        String isrecord = (String) customParams.get("isrecord");

        if (Boolean.TRUE.toString().equals(isrecord)) {
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_taxation_record", MetadataUtil.getAllSubFieldString("tctrc_taxation_record"), new QFilter[]{qFilter});
            DataGridRowBuilder builder = e.getDataGridRowBuilder();
            // rk is the 0-based row key and seq the 1-based display number, both counted across
            // all entries of all loaded records.
            int index = 0;
            List<Object> list = new ArrayList<>(10);
            for (DynamicObject record : dynamicObjects) {
                DynamicObjectCollection dynamicObjectCollection = record.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObject : dynamicObjectCollection) {
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk", index);
                    row.setValue("seq", index + 1);
                    row.setValue("taxtypename", entryObject.getString("taxtypename"));
                    // The stored amount is rounded again to 2 places half-up, while the ratio is
                    // shown as the stored text.
                    row.setValue(BQYBTSE, entryObject.getBigDecimal(BQYBTSE).setScale(2, RoundingMode.HALF_UP));
                    row.setValue(RATIO, entryObject.getString(RATIO));
                    list.add(row.get());
                    index++;
                }
            }
            e.setData(list);
        } else {
            // 1.检查输入是否合法
            if (BooleanUtils.isFalse(HealthUtil.checkInput(this.getView().getParentView()))) {
                // If the parent view's input check fails, no data is set, so the grid stays empty
                // and nothing is saved.
                return;
            }

            // 2.查询缴纳税金的数据，按税种分组sum、倒排序
            Long orgId = this.getView().getParentView().getModel().getDataEntity().getLong("org.id");
            Date start = this.getView().getParentView().getModel().getDataEntity().getDate("startdate");
            Date end = this.getView().getParentView().getModel().getDataEntity().getDate("enddate");
            // The end date becomes HealthUtil.getLastDateOfMonth of the chosen end, the same
            // adjustment the risk-index checkup makes.
            end = HealthUtil.getLastDateOfMonth(end);

            // 税种汇总倒序：税种-金额
            TaxResult<DataSet> sjfbResult = SjfbTctbServiceHelper.querysjfb(orgId, start, end);
            // A missing, failed or empty query result only logs and returns, leaving the grid
            // without data and any stored record untouched.
            if (sjfbResult == null || !sjfbResult.isSuccess() || sjfbResult.getData() == null) {
                logger.info("查询税金明细:无合计数据");
                return;
            } else {
                DynamicObject mainObject = BusinessDataServiceHelper.newDynamicObject("tctrc_taxation_record");
                mainObject.set("sbbid", Long.parseLong(sbbid));
                DynamicObjectCollection entryCollection = mainObject.getDynamicObjectCollection("entryentity");
                // try-with-resources closes each DataSet even if building the rows fails.
                try (DataSet sjfbDataSet = sjfbResult.getData()) {
                    // 1.汇总合计
                    try (DataSet total = sjfbDataSet.copy().groupBy(null).sum(BQYBTSE).finish()) {
                        // Groups by tax type name and orders by the summed amount descending, so
                        // the largest tax comes first.
                        try (DataSet result =
                                     sjfbDataSet.groupBy(new String[]{"taxtype.name"}).sum(BQYBTSE).finish().copy()
                                             .orderBy(new String[]{"bqybtse  desc"})) {
                            BigDecimal totalbqybtse = BigDecimal.ZERO;
                            // The single total row is read here; if the query yields no rows, the
                            // total stays zero.
                            for (Row totalRow : total) {
                                totalbqybtse = totalRow.getBigDecimal(BQYBTSE);
                            }

                            List<Object> list = new ArrayList<>(10);
                            int index = 0;
                            DataGridRowBuilder builder = e.getDataGridRowBuilder();
                            for (Row node : result) {
                                DynamicObject entry = entryCollection.addNew();
                                DataGridRow row = builder.buildRow();
                                row.setValue("rk", index);
                                row.setValue("seq", index + 1);
                                row.setValue("taxtypename", node.get("taxtype.name"));
                                row.setValue(BQYBTSE, node.getBigDecimal(BQYBTSE).setScale(2, RoundingMode.HALF_UP));
                                String rate;
                                // A zero total gives "0%" instead of dividing by zero; otherwise
                                // share = amount × 100 / total at 2 places half-up, so 250 of 1000
                                // gives "25.00%".
                                if (totalbqybtse.compareTo(BigDecimal.ZERO) == 0) {
                                    rate = "0%";
                                } else {
                                    rate = node.getBigDecimal(BQYBTSE).multiply(HealthUtil.ONEHUNDRED)
                                            .divide(totalbqybtse, 2, RoundingMode.HALF_UP) + "%";
                                }
                                row.setValue(RATIO, rate);
                                entry.set("taxtypename", node.get("taxtype.name"));
                                entry.set(BQYBTSE, node.getBigDecimal(BQYBTSE).setScale(2, RoundingMode.HALF_UP));
                                entry.set(RATIO, rate);
                                list.add(row.get());
                                index++;
                            }
                            // The summary row comes last, with rk and seq continuing after the tax
                            // rows; it holds the total as summed, without the 2-place rounding of
                            // the tax rows, and "-" as its ratio.
                            DynamicObject sumEntry = entryCollection.addNew();
                            DataGridRow row = builder.buildRow();
                            row.setValue("rk", index);
                            row.setValue("seq", index + 1);
                            row.setValue("taxtypename", HealthUtil.getSumRowFlag());
                            row.setValue(BQYBTSE, totalbqybtse);
                            row.setValue(RATIO, "-");
                            sumEntry.set("taxtypename", HealthUtil.getSumRowFlag());
                            sumEntry.set(BQYBTSE, totalbqybtse);
                            sumEntry.set(RATIO, "-");
                            // Each computation saves the record of sbbid anew; the record of an
                            // earlier bind is deleted first, so replay mode shows the rows once.
                            DeleteServiceHelper.delete("tctrc_taxation_record", new QFilter[]{new QFilter("sbbid", "=", Long.parseLong(sbbid))});
                            // The record is saved before the rows are handed to the grid, so an
                            // exception from the save leaves the grid unfilled.
                            SaveServiceHelper.save(new DynamicObject[]{mainObject});
                            list.add(row.get());
                            e.setData(list);
                            logger.info("税金明细结束-TctrcSjfbPlugin");
                        }
                    }
                }
            }
        }
    }
}
