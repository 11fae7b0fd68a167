/*
 * After a successful "checkup" operation, fills the entry grid with tax-burden ratios for the same
 * date range in three consecutive years, plus year-on-year changes. The page cache must already
 * hold "checkResult", "sbbid" and "isrecord"; when "isrecord" is "true", rows saved earlier for
 * that sbbid are reloaded. Otherwise selectRatio computes the rows fresh. An income-tax-to-profit
 * row comes from declaration maps via getDeclare and cancleYearOnYearShenBao. VAT and corporate
 * income tax rows come from a tax-detail DataSet summed per year by selectdata and setdata, then
 * computed in cancleYearOnYear. Every computed value is written both to the grid row and to a new
 * tctrc_indicators_record entry.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.sjmx.SjfbTctbServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.TccitDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.checkup.RateTaxEnum;
import kd.taxc.tctrc.common.util.DateUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TctrcTaxrateIndexPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(TctrcTaxrateIndexPlugin.class);

    private static final String YEARONYEAR = "yearOnyear";
    private static final String BQYBSTE = "bqybtse";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ENTRYENTITY = "entryentity";
    private static final String YSSR = "yssr";
    private static final String YNSDSE = "ynsdse";
    private static final String LRZE = "lrze";//利润总额
    /**
     * Loops run i from YEARS to 0, giving three periods; Math.abs(i) gives the column suffix, so
     * suffix 2 is two years back, 1 is last year and 0 is the current period.
     */
    private static final int YEARS = -2;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click handling for the "toolbarap" toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("checkup".equals(args.getOperateKey())) {
                // The cached flag must equal the string "true"; a missing entry (null) or any
                // other text skips the ratio refresh.
                String result = getPageCache().get("checkResult");
                if (Boolean.TRUE.toString().equals(result)) {
                    String sbbid = getPageCache().get("sbbid");
                    String isrecord = getPageCache().get("isrecord");
                    // sbbid is passed on as text and later parsed with Long.parseLong, so a
                    // missing or non-numeric cached value throws NumberFormatException in either
                    // branch.
                    selectRatio(sbbid, isrecord);
                    logger.info("税负率结束-TctrcTaxrateIndexPlugin");
                }
            }
        }
    }

    /**
     * Sets the three year headers and clears the grid, then either copies saved rows or computes
     * new ones. Only the compute branch saves a record, and only when tax-detail data is returned.
     */
    public void selectRatio(String sbbid, String isrecord) {
        Long orgid = this.getModel().getDataEntity().getLong("org.id");
        Date startDate = this.getModel().getDataEntity().getDate("startdate");
        Date endDate = this.getModel().getDataEntity().getDate("enddate");
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        String yearone = "";
        String yeartwo = "";
        String yearthree = "";

        // Example: startdate in 2023 gives i = -2, -1, 0 and headers on columns year2, year1 and
        // year0 for the 2021, 2022 and 2023 ranges, formatted with the HealthUtil year-month
        // pattern; yearone holds the oldest range.
        for (int i = YEARS; i <= 0; i++) {
            String yearString = DateUtils.format(DateUtils.addYear(startDate, i), HealthUtil.getYyyymmChinese()) + "~"
                    + DateUtils.format(DateUtils.addYear(endDate, i), HealthUtil.getYyyymmChinese());
            if (i == YEARS) {
                yearone = yearString;
            } else if (i == YEARS + 1) {
                yeartwo = yearString;
            } else if (i == 0) {
                yearthree = yearString;
            }
            entryGrid.setColumnProperty("year" + Math.abs(i), "header", new LocaleString(yearString));
        }
        //清空明细
        this.getModel().deleteEntryData(ENTRYENTITY);
        if (Boolean.TRUE.toString().equals(isrecord)) {
            //查询
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_indicators_record",
                    MetadataUtil.getAllSubFieldString("tctrc_indicators_record"), new QFilter[] { qFilter });

            // Every record matching the sbbid appends its rows in load order. Only bqybtse2/1/0
            // and yearonyear1/0 are copied, because the oldest year never gets a year-on-year
            // value.
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject entryObj : dynamicObjectCollection) {
                    int row = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("project1", entryObj.getString("project"), row);
                    this.getModel().setValue(BQYBSTE + 2, entryObj.getString(BQYBSTE + 2), row);
                    this.getModel().setValue(BQYBSTE + 1, entryObj.getString(BQYBSTE + 1), row);
                    this.getModel().setValue("yearonyear1", entryObj.getString("yearonyear1"), row);
                    this.getModel().setValue(BQYBSTE + 0, entryObj.getString(BQYBSTE + 0), row);
                    this.getModel().setValue("yearonyear0", entryObj.getString("yearonyear0"), row);
                }
            }
        } else {
            //校验条件
            if (BooleanUtils.isFalse(HealthUtil.checkInput(this.getView()))) {
                return;
            }
            // From here endDate is the last day of its month; the later getLastDateOfMonth calls
            // wrap this already adjusted date.
            endDate = HealthUtil.getLastDateOfMonth(endDate);
            //保存记录
            DynamicObject mainObject = BusinessDataServiceHelper.newDynamicObject("tctrc_indicators_record");
            mainObject.set("sbbid", Long.parseLong(sbbid));
            mainObject.set("yearone", yearone);
            mainObject.set("yeartwo", yeartwo);
            mainObject.set("yearthree", yearthree);
            DynamicObjectCollection entryCollection = mainObject.getDynamicObjectCollection(ENTRYENTITY);
            // The first grid row, rowIndex, is the income-tax-to-profit row; the tax-type rows
            // follow it.
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("project1", HealthUtil.getSde(), rowIndex);
            //所得额利润取数
            Map<String, Object> thisyear = getDeclare(TccitDeclareDataServiceHelper.getTaxAndProfitAmount(orgid,
                    startDate, HealthUtil.getLastDateOfMonth(endDate)));
            Map<String, Object> lastyear = getDeclare(TccitDeclareDataServiceHelper.getTaxAndProfitAmount(orgid,
                    DateUtils.addYear(startDate, -1), HealthUtil.getLastDateOfMonth(DateUtils.addYear(endDate, -1))));
            Map<String, Object> yearbeforelast = getDeclare(
                    TccitDeclareDataServiceHelper
                            .getTaxAndProfitAmount(orgid, DateUtils.addYear(startDate, -2),
                                    HealthUtil.getLastDateOfMonth(DateUtils.addYear(endDate, -2))));
            // The setValue calls that follow run between beginInit and endInit, and both exits of
            // the code below reach endInit: the no-data return and the finally block.
            this.getModel().beginInit();
            DynamicObject dynamicObject = entryCollection.addNew();
            dynamicObject.set("project", HealthUtil.getSde());
            // Oldest year first: its preObj is null, but suffix 2 returns before any year-on-year
            // step. Each later year compares against the year before it, e.g. 25.00% after 20.00%
            // gives 25.00%.
            cancleYearOnYearShenBao(yearbeforelast, null, Math.abs(YEARS), rowIndex, LRZE, YNSDSE, dynamicObject);
            cancleYearOnYearShenBao(lastyear, yearbeforelast, Math.abs(YEARS + 1), rowIndex, LRZE, YNSDSE, dynamicObject);
            cancleYearOnYearShenBao(thisyear, lastyear, Math.abs(0), rowIndex, LRZE, YNSDSE, dynamicObject);
            //查询近三年同期的增值税、企业所得税税金明细
            QFilter taxtypeFilter =
                    new QFilter("taxtype", "in", Arrays.asList(Integer.valueOf(DeclareTaxType.ZZS.getBaseTaxCode()),
                            Integer.valueOf(DeclareTaxType.QYSDS.getBaseTaxCode())));
            // Three windows, each covering the same months shifted by 0, -1 and -2 years, are
            // OR-ed into one query, so a single DataSet holds all three years.
            QFilter date1Qf = new QFilter(SKSSQQ, ">=", startDate).and(new QFilter(SKSSQZ, "<=", HealthUtil.getLastDateOfMonth(endDate)));
            QFilter date2Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -1))
                    .and(new QFilter(SKSSQZ, "<=", HealthUtil.getLastDateOfMonth(DateUtils.addYear(endDate, -1))));
            QFilter date3Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -2))
                    .and(new QFilter(SKSSQZ, "<=", HealthUtil.getLastDateOfMonth(DateUtils.addYear(endDate, -2))));
            TaxResult<DataSet> sjfbResult = SjfbTctbServiceHelper.querysjfbByRate(orgid, date1Qf.or(date2Qf).or(date3Qf), taxtypeFilter);
            // Without tax detail, each RateTaxEnum row gets only its name. The method then returns
            // without saving mainObject or calling updateView.
            if (sjfbResult == null || !sjfbResult.isSuccess() || sjfbResult.getData() == null) {
                logger.info("查询税金明细:无数据");
                for (RateTaxEnum enums : RateTaxEnum.values()) {
                    DynamicObject rateObj = entryCollection.addNew();
                    int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("project1", enums.getName(), index);
                    //存
                    rateObj.set("project", enums.getName());
                }
                this.getModel().endInit();
                return;
            }
            DataSet sjfbDataSet = sjfbResult.getData();
            try {
                // computeIfAbsent guards the lookups; selectdata already puts both tax-code keys,
                // each possibly with an empty map.
                Map<String, Map<Integer, DynamicObject>> selectMap = selectdata(sjfbDataSet);
                Map<Integer, DynamicObject> zzsMap =
                        selectMap.computeIfAbsent(DeclareTaxType.ZZS.getBaseTaxCode(), k -> new HashMap<>());
                Map<Integer, DynamicObject> qysdsMap =
                        selectMap.computeIfAbsent(DeclareTaxType.QYSDS.getBaseTaxCode(), k -> new HashMap<>());
                // Only the rows named like ZZS_CHINESE or QYSDS_CHINESE get figures; any other
                // enum row carries just its name.
                for (RateTaxEnum enums : RateTaxEnum.values()) {
                    DynamicObject rateObj = entryCollection.addNew();
                    int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("project1", enums.getName(), index);
                    //存
                    rateObj.set("project", enums.getName());
                    for (int i = YEARS; i <= 0; i++) {
                        if (enums.getName().equals(RateTaxEnum.ZZS_CHINESE.getName())) {
                            // Maps are keyed by calendar year. With a 2023 start and i = -1, obj
                            // is the 2022 sum and preObj the 2021 sum, written to column suffix 1.
                            DynamicObject obj = zzsMap.get(DateUtils.getYearOfDate(startDate) + i);
                            DynamicObject preObj = zzsMap.get(DateUtils.getYearOfDate(startDate) + i - 1);
                            cancleYearOnYear(obj, preObj, Math.abs(i), index, YSSR, BQYBSTE, rateObj);
                        } else if (enums.getName().equals(RateTaxEnum.QYSDS_CHINESE.getName())) {
                            DynamicObject obj = qysdsMap.get(DateUtils.getYearOfDate(startDate) + i);
                            DynamicObject preObj = qysdsMap.get(DateUtils.getYearOfDate(startDate) + i - 1);
                            cancleYearOnYear(obj, preObj, Math.abs(i), index, YSSR, BQYBSTE, rateObj);
                        }
                    }
                }
            } finally {
                // Closes the DataSet and ends the init mode even when the calculation throws.
                if (sjfbDataSet != null) {
                    sjfbDataSet.close();
                }
                this.getModel().endInit();
            }
            // The record is saved after the grid is filled, so a later run with isrecord "true"
            // for this sbbid can replay these rows.
            SaveServiceHelper.save(new DynamicObject[] { mainObject });
            this.getView().updateView();
        }
    }

    /**
     * 取申报数据，无数据时返回null
     */
    private Map<String, Object> getDeclare(TaxResult<Map<String, Object>> result) {
        // Returns null both when the call fails and when the data map is empty, so callers treat
        // the two cases alike.
        if (!result.isSuccess() || ObjectUtils.isEmpty(result.getData())) {
            logger.info("getDeclare=noData");
            return null;
        }
        logger.info("getDeclare={}", result.getData());
        return result.getData();
    }

    /**
     * 按申报数据计算比率及同比
     */
    private void cancleYearOnYearShenBao(Map<String, Object> obj, Map<String, Object> preObj, int i, int index, String baseKey, String amountKey,
                                         DynamicObject dynamicObject) {
        // Values are read with toString and parsed as BigDecimal. A missing key or non-numeric
        // value is caught below, and any cell already set for that year stays as written.
        try {
            if (ObjectUtils.isEmpty(obj)) {
                this.getModel().setValue(BQYBSTE + i, "", index);
                dynamicObject.set(BQYBSTE + i, "");
                return;
            }
            BigDecimal bqybtse = BigDecimal.ZERO;
            // A zero base (profit) leaves the ratio blank instead of dividing by zero.
            if (new BigDecimal(obj.get(baseKey).toString()).compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue(BQYBSTE + i, "", index);
                dynamicObject.set(BQYBSTE + i, "");
                return;
            }
            // Ratio = amount × 100 / base, rounded half-up to 2 places; e.g. ynsdse 25 and lrze
            // 100 give "25.00%".
            bqybtse = new BigDecimal(obj.get(amountKey).toString()).multiply(HealthUtil.ONEHUNDRED)
                    .divide(new BigDecimal(obj.get(baseKey).toString()), 2, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue(BQYBSTE + i, bqybtse + "%", index);
            dynamicObject.set(BQYBSTE + i, bqybtse + "%");
            // Suffix 2 is the oldest year, which has no earlier year in range, so it stops after
            // the ratio.
            if (i == 2) {
                return;
            }
            if (ObjectUtils.isEmpty(preObj) || new BigDecimal(preObj.get(baseKey).toString())
                    .compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue(YEARONYEAR + i, "", index);
                dynamicObject.set(YEARONYEAR + i, "");
                return;
            }
            BigDecimal preBqybtse = new BigDecimal(preObj.get(amountKey).toString()).multiply(HealthUtil.ONEHUNDRED)
                    .divide(new BigDecimal(preObj.get(baseKey).toString()), 2, BigDecimal.ROUND_HALF_UP);
            // A zero earlier ratio would make the relative change a division by zero, so the cell
            // is left blank.
            if (preBqybtse.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue(YEARONYEAR + i, "", index);
                dynamicObject.set(YEARONYEAR + i, "");
                return;
            }
            // The change is measured on the rounded ratios: (current − previous) × 100 / previous,
            // e.g. 25.00 and 20.00 give "25.00%".
            this.getModel().setValue(YEARONYEAR + i,
                    bqybtse.subtract(preBqybtse)
                            .multiply(HealthUtil.ONEHUNDRED)
                            .divide(preBqybtse, 2, BigDecimal.ROUND_HALF_UP) + "%",
                    index);
            dynamicObject.set(YEARONYEAR + i, bqybtse.subtract(preBqybtse)
                    .multiply(HealthUtil.ONEHUNDRED)
                    .divide(preBqybtse, 2, BigDecimal.ROUND_HALF_UP) + "%");
        } catch (Exception e) {
            // Any failure for one year is only logged, so the other years and the tax-detail rows
            // still get computed.
            logger.error("TctrcTaxrateIndexPlugin---所得额利润取数赋值报错-obj=" + obj + "，preObj=" + preObj, e);
        }
    }

    /**
     * 按税金明细计算税负率及同比
     */
    private void cancleYearOnYear(DynamicObject obj, DynamicObject preObj, int i, int index, String yssr, String bqybste, DynamicObject rateObj) {
        // Same steps as cancleYearOnYearShenBao, but reads the summed DynamicObject fields and has
        // no exception handling, so a failure here propagates to selectRatio.
        if (obj == null) {
            this.getModel().setValue(BQYBSTE + i, "", index);
            rateObj.set(BQYBSTE + i, "");
            return;
        }
        BigDecimal bqybtse = BigDecimal.ZERO;
        if (obj.getBigDecimal(yssr).compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(BQYBSTE + i, "", index);
            rateObj.set(BQYBSTE + i, "");
            return;
        }
        // Tax burden = bqybtse × 100 / yssr, e.g. 13 over 100 gives "13.00%"; with 10.00% the year
        // before, the change below is (13 − 10) × 100 / 10 = "30.00%".
        bqybtse = obj.getBigDecimal(bqybste).multiply(HealthUtil.ONEHUNDRED)
                .divide(obj.getBigDecimal(yssr), 2, BigDecimal.ROUND_HALF_UP);
        this.getModel().setValue(BQYBSTE + i, bqybtse + "%", index);
        rateObj.set(BQYBSTE + i, bqybtse + "%");

        // Skips the year-on-year step for the oldest year (suffix 2), whose earlier year is
        // outside the queried windows.
        if (i == 2) {
            return;
        }
        if (preObj == null || preObj.getBigDecimal(yssr).compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(YEARONYEAR + i, "", index);
            rateObj.set(YEARONYEAR + i, "");
            return;
        }
        BigDecimal preBqybtse = preObj.getBigDecimal(bqybste).multiply(HealthUtil.ONEHUNDRED)
                .divide(preObj.getBigDecimal(yssr), 2, BigDecimal.ROUND_HALF_UP);
        if (preBqybtse.compareTo(BigDecimal.ZERO) == 0) {
            this.getModel().setValue(YEARONYEAR + i, "", index);
            rateObj.set(YEARONYEAR + i, "");
            return;
        }
        this.getModel().setValue(YEARONYEAR + i,
                bqybtse.subtract(preBqybtse)
                        .multiply(HealthUtil.ONEHUNDRED)
                        .divide(preBqybtse, 2, BigDecimal.ROUND_HALF_UP) + "%",
                index);
        rateObj.set(YEARONYEAR + i, bqybtse.subtract(preBqybtse)
                .multiply(HealthUtil.ONEHUNDRED)
                .divide(preBqybtse, 2, BigDecimal.ROUND_HALF_UP) + "%");
    }

    /**
     * 获取数据
     */
    private Map<String, Map<Integer, DynamicObject>> selectdata(DataSet sjfbDataSet) {

        Map<Integer, DynamicObject> zzsObjectMap = new HashMap<>();
        Map<Integer, DynamicObject> qysdsObjectMap = new HashMap<>();
        // The copy is taken before the first filter iterates, so each tax-type filter runs over
        // its own DataSet. Both are closed here after summing.
        DataSet sjfbDataSetCopy = sjfbDataSet.copy();
        // The filter strings hold the tax type codes inline; the resulting maps are stored under
        // the DeclareTaxType base codes below.
        setdata(sjfbDataSet, zzsObjectMap, "taxtype  =1");
        setdata(sjfbDataSetCopy, qysdsObjectMap, "taxtype  =3");
        sjfbDataSet.close();
        sjfbDataSetCopy.close();
        Map<String, Map<Integer, DynamicObject>> returnMap = new HashMap<>();
        returnMap.put(DeclareTaxType.ZZS.getBaseTaxCode(), zzsObjectMap);
        returnMap.put(DeclareTaxType.QYSDS.getBaseTaxCode(), qysdsObjectMap);
        return returnMap;
    }

    private void setdata(DataSet sjfbDataSet, Map<Integer, DynamicObject> yearObjectMap, String sql) {
        for (Row row : sjfbDataSet.where(sql)) {
            // Rows are grouped by the calendar year of their period start (skssqq), so all rows
            // whose periods begin in the same year add up into one entry.
            int year = DateUtils.getYearOfDate(row.getDate(SKSSQQ));
            if (!yearObjectMap.containsKey(year)) {
                // The first row of a year creates an in-memory tctb_tjsjb object, used only to
                // hold the two sums and never saved here.
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_tjsjb"));
                obj.set(BQYBSTE, row.getBigDecimal(BQYBSTE));
                obj.set(YSSR, row.getBigDecimal(YSSR));
                yearObjectMap.put(year, obj);
            } else {
                DynamicObject obj = yearObjectMap.get(year);
                // Later rows of the same year add their bqybtse and yssr to the running totals.
                obj.set(BQYBSTE, obj.getBigDecimal(BQYBSTE).add(row.getBigDecimal(BQYBSTE)));
                obj.set(YSSR, obj.getBigDecimal(YSSR).add(row.getBigDecimal(YSSR)));
                yearObjectMap.put(year, obj);
            }
        }
    }
}
