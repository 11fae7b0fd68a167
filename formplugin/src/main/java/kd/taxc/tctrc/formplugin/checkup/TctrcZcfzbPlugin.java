/*
 * Fills a balance-sheet comparison grid on a tax health-check form after a successful checkup
 * operation. The grid shows closing balances for selected items across up to three yearly columns,
 * plus percentage changes between adjacent columns. afterDoOperation clears the grid and hands off
 * to buildEntity, which either replays a snapshot saved under the declaration id from the page
 * cache or computes fresh values. The fresh path maps the tax org to one accounting org, picks one
 * finance declaration per year, creates one row per ZcfzbEnum value, fills amounts by report-item
 * name, derives the changes and saves the grid as a new snapshot. Row creation must come before
 * amount filling, and amount filling before change calculation, because each step reads or writes
 * rows by index.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.common.checkup.FinTaxSituationUtil;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.checkup.ZcfzbEnum;
import kd.taxc.tctrc.common.util.DateUtils;

public class TctrcZcfzbPlugin extends AbstractFormPlugin {

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ZCFZENTITY = "zcfzentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Reacts only to a successful operation whose key is checkup; any other operation leaves
        // the grid untouched.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("checkup".equals(args.getOperateKey())) {
                String result = getPageCache().get("checkResult");
                IDataModel model = this.getModel();
                // The page cache must hold "true" under checkResult and both period dates must be
                // set; otherwise the grid keeps its previous rows.
                if (Boolean.TRUE.toString().equals(result) && !ObjectUtils.isEmpty(model.getValue(STARTDATE)) && !ObjectUtils.isEmpty(model.getValue(ENDDATE))) {
                    // 申报表id
                    String sbbid = getPageCache().get("sbbid");
                    String isrecord = getPageCache().get("isrecord");
                    Date startDate = model.getDataEntity().getDate(STARTDATE);
                    Date endDate = model.getDataEntity().getDate(ENDDATE);
                    // Column headers are updated from the period before the org check, so they
                    // change even when no rows are rebuilt.
                    FinTaxSituationUtil.setPeriodColText((EntryGrid) this.getControl(ZCFZENTITY), "zperiod", startDate, endDate);
                    if (ObjectUtils.isEmpty(model.getValue("org"))) {
                        return;
                    }
                    // 删除原分录数据
                    this.getModel().deleteEntryData(ZCFZENTITY);
                    buildEntity(sbbid, isrecord);
                }
            }
        }
    }

    /**
     * An isrecord value of "true" shows the stored snapshot for sbbid; any other value, including
     * null, recomputes from finance data. sbbid must be a numeric string, since Long.parseLong
     * throws on null or non-digits.
     */
    private void buildEntity(String sbbid, String isrecord) {
        // 历史表记录
        if (Boolean.TRUE.toString().equals(isrecord)) {
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_balanc_sheet_record", MetadataUtil.getAllSubFieldString("tctrc_balanc_sheet_record"), new QFilter[]{qFilter});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // Every stored record for the id is read and all their entry rows are appended in
                // load order, field for field mirroring saveData.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryObject : dynamicObjectCollection) {
                        int row = this.getModel().createNewEntryRow(ZCFZENTITY);
                        this.getModel().setValue("zproject", entryObject.getString("project"), row);
                        this.getModel().setValue("zamount1", entryObject.getString("bqybtse0"), row);
                        this.getModel().setValue("zamount2", entryObject.getString("bqybtse1"), row);
                        this.getModel().setValue("zchange2", entryObject.getString("yearonyear1"), row);
                        this.getModel().setValue("zamount3", entryObject.getString("bqybtse2"), row);
                        this.getModel().setValue("zchange3", entryObject.getString("yearonyear2"), row);

                    }
                }
            } else {
                // With no snapshot, the content panel is hidden instead of showing an empty grid.
                getView().setVisible(Boolean.FALSE, "content");
            }

        } else {
            IDataModel model = this.getModel();
            // 申报表当前申报期
            Date startDate = model.getDataEntity().getDate(STARTDATE);
            Date endDate = model.getDataEntity().getDate(ENDDATE);
            // 获取年对应所在列
            Map<Integer, Integer> yearAndColMap = FinTaxSituationUtil.getYearAndColRelation(startDate);
            //获取核算组织
            long taxOrgId = model.getDataEntity().getDynamicObject("org").getLong("id");
            TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId);
            // Continues only when exactly one accounting org is related to the tax org; with zero
            // or several it returns, leaving the grid empty and saving nothing.
            if (!result.isSuccess() || result.getData() == null || result.getData().size() != 1) {
                return;
            }
            long calOrgId = result.getData().get(0);
            // 每个所属期年份只取一张财务申报表
            DynamicObject[] bills = getFinMainInfo(calOrgId, startDate, endDate);
            Map<String, Integer> finMainIdAndYearMap = new HashMap<>(16);
            List<String> finMainIds = new ArrayList<String>(16);
            Calendar calendar = Calendar.getInstance();
            for (DynamicObject bill : bills) {
                calendar.setTime(bill.getDate("skssqq"));
                int year = calendar.get(Calendar.YEAR);
                // Bills arrive sorted by skssqq descending, so the first bill seen for each year,
                // which has the latest start date, is kept and later ones for that year are
                // skipped. For example, of bills starting 2023-10 and 2023-01, only the 2023-10
                // one is kept.
                if (!finMainIdAndYearMap.containsValue(year)) {
                    finMainIdAndYearMap.put(bill.getString("id"), year);
                    finMainIds.add(bill.getString("id"));
                }
            }
            // 构建分录行
            buildEntityProject();
            // 构建本期余额/上一年本期余额/上上年本期余额
            calEntityAmount(finMainIds, finMainIdAndYearMap, yearAndColMap);
            // 比上期增减百分比
            calEntityChange();
            // Saving here lets a later checkup with isrecord "true" replay this grid through the
            // record branch instead of querying finance data again.
            saveData(sbbid);
        }

    }

    /**
     * Builds a new record keyed by sbbid and copies each grid row into it; amounts and changes are
     * stored through getString.
     */
    private void saveData(String sbbid) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ZCFZENTITY);
        DynamicObject recordObject = BusinessDataServiceHelper.newDynamicObject("tctrc_balanc_sheet_record");
        recordObject.set("sbbid", Long.parseLong(sbbid));
        DynamicObjectCollection entryCollection = recordObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject zcfzObject : collection) {

            DynamicObject dynamicObject = entryCollection.addNew();
            dynamicObject.set("project", zcfzObject.getString("zproject"));
            dynamicObject.set("bqybtse0", zcfzObject.getString("zamount1"));
            dynamicObject.set("bqybtse1", zcfzObject.getString("zamount2"));
            dynamicObject.set("yearonyear1", zcfzObject.getString("zchange2"));
            dynamicObject.set("bqybtse2", zcfzObject.getString("zamount3"));
            dynamicObject.set("yearonyear2", zcfzObject.getString("zchange3"));
        }
        SaveServiceHelper.save(new DynamicObject[]{recordObject});
    }

    /**
     * Selects zcfzb-template finance declarations of the accounting org whose period falls in one
     * of three windows. The first window runs from the start date to the last day of the end
     * date's month; the other two are that window moved by DateUtils.addYear with -1 and -2. Both
     * skssqq and skssqz are bounded, so a bill must lie wholly inside a window.
     */
    private DynamicObject[] getFinMainInfo(Long calOrgId, Date startDate, Date endDate) {
        QFilter qFilter = new QFilter("templatetype.id", "=", "zcfzb");
        qFilter.and("org", "=", calOrgId);
        QFilter date1Qf = new QFilter(SKSSQQ, ">=", startDate).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(endDate)));
        QFilter date2Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -1)).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -1))));
        QFilter date3Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -2)).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -2))));
        return BusinessDataServiceHelper.load("tdm_finance_main", "id,skssqq", new QFilter[]{qFilter.and(date1Qf.or(date2Qf).or(date3Qf))}, "skssqq desc");
    }

    private void buildEntityProject() {
        for (int i = 0; i < ZcfzbEnum.values().length; i++) {
            this.getModel().createNewEntryRow(ZCFZENTITY);
            // Writing at index i assumes the grid was empty beforehand, so each new row's index
            // equals i.
            this.getModel().setValue("zproject", ZcfzbEnum.values()[i].getName(), i);
        }
    }

    /**
     * For each balance-sheet line of the chosen declarations, the column comes from the
     * declaration's year through yearAndColMap. The rows come from the item's Chinese name through
     * rowAndItemMap, and qmye is written into "zamount" plus that column number.
     */
    private void calEntityAmount(List<String> finMainIds, Map<String, Integer> finMainIdAndYearMap, Map<Integer, Integer> yearAndColMap) {
        IDataModel model = this.getModel();
        QFilter filter = new QFilter("sbbid", "in", finMainIds);
        DynamicObject[] datas = BusinessDataServiceHelper.load("tdm_finance_zcfzb", "id,reportitem,qmye,sbbid", new QFilter[]{filter});
        for (DynamicObject data : datas) {
            String sbbId = data.getString("sbbid");
            Integer colIndex = yearAndColMap.get(finMainIdAndYearMap.get(sbbId));
            DynamicObject reportItem = data.getDynamicObject("reportitem");
            // Lines without a report item are skipped.
            if (reportItem != null) {
                String name = reportItem.getString("name.zh_CN");
                BigDecimal amount = data.getBigDecimal("qmye");
                Map<String, String> rowAndItemMap = rowAndItemMap();
                for (Map.Entry<String, String> entry : rowAndItemMap.entrySet()) {
                    String[] key = entry.getKey().split("_");
                    int rowIndex = Integer.parseInt(key[0]);
                    // A key such as "13_contains" splits into row 13 and the match mode. equals
                    // needs the exact name, while contains accepts any name that includes the
                    // text.
                    boolean flag = (("contains").equals(key[1]) && name.contains(entry.getValue())) || (("equals").equals(key[1]) && name.equals(entry.getValue()));
                    if (flag) {
                        // The row numbers 0 to 13 address rows by position, so they hold only
                        // while ZcfzbEnum order matches them. If two lines match the same row and
                        // column, the one loaded later overwrites the earlier.
                        model.setValue("zamount" + colIndex, amount, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 分录行号与资产负债表项目名称的对应关系
     * key: 行号_匹配方式（contains/equals），value: 项目名称
     *
     * @return 行号与项目名称的映射
     */
    private Map<String, String> rowAndItemMap() {
        // Expected texts come from ResManager resources, while calEntityAmount reads names from
        // name.zh_CN, so matching depends on those resources returning the Chinese texts.
        Map<String, String> map = new HashMap<>(16);
        //资产
        map.put("0_equals", ResManager.loadKDString("资产总计", "TctrcZcfzbPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
        map.put("1_equals", ResManager.loadKDString("应收账款", "TctrcZcfzbPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
        map.put("2_equals", ResManager.loadKDString("预付款项", "TctrcZcfzbPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
        map.put("3_equals", ResManager.loadKDString("固定资产", "TctrcZcfzbPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
        map.put("4_equals", ResManager.loadKDString("无形资产", "TctrcZcfzbPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
        map.put("5_equals", ResManager.loadKDString("使用权资产", "TctrcZcfzbPlugin_5", "taxc-tctrc-formplugin", new Object[0]));
        map.put("6_equals", ResManager.loadKDString("长期股权投资", "TctrcZcfzbPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        map.put("7_equals", ResManager.loadKDString("递延所得税资产", "TctrcZcfzbPlugin_7", "taxc-tctrc-formplugin", new Object[0]));

        //负债
        map.put("8_equals", ResManager.loadKDString("负债合计", "TctrcZcfzbPlugin_8", "taxc-tctrc-formplugin", new Object[0]));

        map.put("9_equals", ResManager.loadKDString("应付账款", "TctrcZcfzbPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
        map.put("10_equals", ResManager.loadKDString("预收款项", "TctrcZcfzbPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
        map.put("11_equals", ResManager.loadKDString("应付职工薪酬", "TctrcZcfzbPlugin_11", "taxc-tctrc-formplugin", new Object[0]));
        map.put("12_equals", ResManager.loadKDString("应交税费", "TctrcZcfzbPlugin_12", "taxc-tctrc-formplugin", new Object[0]));
        //权益
        map.put("13_contains", ResManager.loadKDString("所有者权益（或股东权益）合计", "TctrcZcfzbPlugin_13", "taxc-tctrc-formplugin", new Object[0]));
        return map;
    }

    /**
     * For each row, zchange2 compares zamount2 with zamount1 and zchange3 compares zamount3 with
     * zamount2. Each change is (current − previous) × HealthUtil.ONEHUNDRED ÷ previous, rounded
     * half-up to two decimals and suffixed with "%".
     */
    private void calEntityChange() {
        int size = this.getModel().getEntryRowCount(ZCFZENTITY);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            for (int j = 2; j <= 3; j++) {
                String changeColName = "zchange" + j;
                String curAmtColName = "zamount" + j;
                String preAmtColName = "zamount" + (j - 1);
                BigDecimal curAmount = (BigDecimal) this.getModel().getValue(curAmtColName, rowIndex);
                BigDecimal preAmount = (BigDecimal) this.getModel().getValue(preAmtColName, rowIndex);
                // A change is written only when both amounts are nonzero, which also avoids
                // division by zero; otherwise the change cell is left as it was. For example,
                // current 120 and previous 100 give 20 × HealthUtil.ONEHUNDRED ÷ 100.
                if (curAmount.compareTo(BigDecimal.ZERO) != 0 && preAmount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal change = curAmount.subtract(preAmount).multiply(HealthUtil.ONEHUNDRED).divide(preAmount, 2, RoundingMode.HALF_UP);
                    this.getModel().setValue(changeColName, change + "%", rowIndex);
                }
            }
        }
    }
}
