/*
 * Fills the profit-and-loss comparison grid (sybentity) after a successful checkup operation,
 * either by replaying a record saved earlier for the declaration id cached on the page or by
 * computing it from income-statement data. The computed path first resolves the single accounting
 * org behind the chosen tax org. It then loads the income-statement main bills for the selected
 * period and for the same period one and two years earlier. From those it builds the project rows,
 * accumulates amounts per year column, derives subtotal rows and year-over-year change, and saves
 * the grid as a new record. The page cache supplies checkResult, sbbid and isrecord, and the grid
 * must be empty before rows are built because rows are addressed by fixed index from zero.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.common.checkup.FinTaxSituationUtil;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.checkup.SybEnum;
import kd.taxc.tctrc.common.util.DateUtils;

public class TctrcSybPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TctrcSybPlugin.class);

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String SYBENTITY = "sybentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful operation with key "checkup" goes on; any other operation leaves the
        // grid untouched.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess() || !"checkup".equals(args.getOperateKey())) {
            return;
        }
        String result = this.getPageCache().get("checkResult");
        IDataModel model = this.getModel();
        // checkResult must equal the text Boolean.toString gives for true, and both dates must be
        // set; otherwise nothing is rebuilt.
        if (!Boolean.TRUE.toString().equals(result) || ObjectUtils.isEmpty(model.getValue(STARTDATE)) || ObjectUtils.isEmpty(model.getValue(ENDDATE))) {
            return;
        }
        String sbbid = this.getPageCache().get("sbbid");
        String isrecord = this.getPageCache().get("isrecord");
        Date startDate = model.getDataEntity().getDate(STARTDATE);
        Date endDate = model.getDataEntity().getDate(ENDDATE);
        //设置表头
        EntryGrid entryGrid = this.getControl(SYBENTITY);
        // Column headers are updated before the org check, so they change even when no org is
        // chosen.
        FinTaxSituationUtil.setPeriodColText(entryGrid, "period", startDate, endDate);
        if (ObjectUtils.isEmpty(model.getValue("org"))) {
            return;
        }
        // Clearing first matters because buildEntityProject and calEntityAmount address rows by
        // fixed index from zero, and leftover rows would shift them.
        this.getModel().deleteEntryData(SYBENTITY);
        this.buildEntity(sbbid, isrecord);


    }

    /**
     * An isrecord value of "true" selects replaying the stored record; anything else, including
     * null, recomputes. In both branches sbbid must parse as a long, here or in saveData.
     */
    private void buildEntity(String sbbid, String isrecord) {
        if (Boolean.TRUE.toString().equals(isrecord)) {
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_loss_stateme_record", MetadataUtil.getAllSubFieldString("tctrc_loss_stateme_record"), new QFilter[]{qFilter});
            // Every record saved under this sbbid is replayed, one grid row per entry row in load
            // order; with no record the content panel is hidden and the grid stays empty.
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject ent : dynamicObjectCollection) {
                        int row = this.getModel().createNewEntryRow("sybentity");
                        this.getModel().setValue("project", ent.getString("project"), row);
                        this.getModel().setValue("amount1", ent.getString("bqybtse0"), row);
                        this.getModel().setValue("amount2", ent.getString("bqybtse1"), row);
                        this.getModel().setValue("change2", ent.getString("yearonyear1"), row);
                        this.getModel().setValue("amount3", ent.getString("bqybtse2"), row);
                        this.getModel().setValue("change3", ent.getString("yearonyear2"), row);
                    }
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"content"});
                return;
            }

        } else {
            IDataModel model = this.getModel();
            Date startDate = model.getDataEntity().getDate(STARTDATE);
            Date endDate = model.getDataEntity().getDate(ENDDATE);
            // Maps a calendar year to the amount column number used later in calEntityAmount.
            Map<Integer, Integer> yearAndColMap = FinTaxSituationUtil.getYearAndColRelation(startDate);
            long taxOrgId = model.getDataEntity().getDynamicObject("org").getLong("id");
            //获取核算组织
            TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId);
            // A failed or empty org lookup returns without changing the content panel's
            // visibility.
            if (!result.isSuccess() || result.getData() == null) {
                return;
            }
            List<Long> fromOrgs = result.getData();
            // Only exactly one accounting org is accepted; zero or several hide the content panel
            // and stop.
            if (fromOrgs.size() != 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"content"});
                return;
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"content"});
            long calOrgId = fromOrgs.get(0);
            //获取主表信息数组
            DynamicObject[] bills = getFinMainInfo(calOrgId, startDate, endDate);
            //key:主表id  value:所属年份
            Map<String, Integer> finMainIdAndYearMap = new HashMap<>(16);
            //收集所有主表ID
            List<String> finMainIds = new ArrayList<String>(16);
            Calendar calendar = Calendar.getInstance();
            // Each bill's year is taken from its period start (skssqq), which is what later ties
            // its lines to an amount column.
            for (DynamicObject bill : bills) {
                calendar.setTime(bill.getDate(SKSSQQ));
                finMainIdAndYearMap.put(bill.getString("id"), calendar.get(Calendar.YEAR));
                finMainIds.add(bill.getString("id"));
            }

            buildEntityProject();
            calEntityAmount(finMainIds, finMainIdAndYearMap, yearAndColMap);
            calEntityChange();
            // This path saves the computed grid as a new record each time it runs, which the
            // replay branch then reads back.
            saveData(sbbid);
        }
    }

    /**
     * Copies every grid row into entryentity of a new tctrc_loss_stateme_record, storing amounts
     * and change text as strings under the same bqybtse and yearonyear fields the replay branch
     * reads.
     */
    private void saveData(String sbbid) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("sybentity");
        DynamicObject recordObject = BusinessDataServiceHelper.newDynamicObject("tctrc_loss_stateme_record");
        recordObject.set("sbbid", Long.parseLong(sbbid));
        DynamicObjectCollection entryCollection = recordObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject sybRow : collection) {
            DynamicObject dynamicObject = entryCollection.addNew();
            dynamicObject.set("project", sybRow.getString("project"));
            dynamicObject.set("bqybtse0", sybRow.getString("amount1"));
            dynamicObject.set("bqybtse1", sybRow.getString("amount2"));
            dynamicObject.set("yearonyear1", sybRow.getString("change2"));
            dynamicObject.set("bqybtse2", sybRow.getString("amount3"));
            dynamicObject.set("yearonyear2", sybRow.getString("change3"));
        }
        SaveServiceHelper.save(new DynamicObject[]{recordObject});
    }

    private DynamicObject[] getFinMainInfo(Long calOrgId, Date startDate, Date endDate) {

        // Restricts the bills to template "lrb" owned by the resolved accounting org.
        QFilter qFilter = new QFilter("templatetype.id", "=", "lrb");
        qFilter.and("org", "=", calOrgId);
        // A bill must lie wholly inside one of three windows: the chosen range extended to the
        // last day of endDate's month, and that range shifted back one and two years. For example,
        // an end date in mid-June gives windows ending on June 30 of the end year and of the two
        // years before.
        QFilter date1Qf = new QFilter(SKSSQQ, ">=", startDate).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(endDate)));
        QFilter date2Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -1)).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -1))));
        QFilter date3Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -2)).and(new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -2))));
        return BusinessDataServiceHelper.load("tdm_finance_main",
                "id,skssqq",
                new QFilter[]{
                        qFilter.and(date1Qf.or(date2Qf).or(date3Qf))});
    }

    /**
     * Creates one row per SybEnum value; setting project at index i assumes the grid started
     * empty, so the new row index equals i.
     */
    private void buildEntityProject() {
        for (int i = 0; i < SybEnum.values().length; i++) {
            this.getModel().createNewEntryRow(SYBENTITY);
            //项目
            this.getModel().setValue("project", SybEnum.values()[i].getName(), i);
        }
    }

    /**
     * Adds the cumulative amount (bnljje) of each income-statement line to the row matched by its
     * report item name and to the column of its bill's year, then fills the subtotal rows.
     */
    private void calEntityAmount(List<String> finMainIds, Map<String, Integer> finMainIdAndYearMap, Map<Integer, Integer> yearAndColMap) {
        IDataModel model = this.getModel();
        QFilter filter = new QFilter("sbbid", "in", finMainIds);
        DynamicObject[] datas = BusinessDataServiceHelper.load("tdm_finance_lrb", "id,reportitem,bqje,bnljje,sbbid", new QFilter[]{filter});


        for (DynamicObject data : datas) {
            //申报表id
            String sbbId = data.getString("sbbid");
            //离当期 amount几
            Integer colIndex = yearAndColMap.get(finMainIdAndYearMap.get(sbbId));
            DynamicObject reportItem = data.getDynamicObject("reportitem");
            // Lines without a report item are skipped and contribute nothing.
            if (reportItem == null) {
                continue;
            }
            //报表项目名称
            String name = reportItem.getString("name.zh_CN");
            //累计金额
            BigDecimal amount = data.getBigDecimal("bnljje");

            Map<String, String> rowAndItemMap = rowAndItemMap();
            // Every mapping entry is tested, so a name that satisfies several entries is added to
            // each matching row; "contains" entries also catch longer item names that include the
            // text.
            for (Map.Entry<String, String> entry : rowAndItemMap.entrySet()) {
                String[] key = entry.getKey().split("_");
                //要设置金额的行
                int rowIndex = Integer.parseInt(key[0]);
                //以包含还是相等作为判断标准
                boolean flag = ("contains".equals(key[1]) && name.contains(entry.getValue()))
                        || ("equals".equals(key[1]) && name.equals(entry.getValue()));
                if (flag) {
                    //追加金额
                    BigDecimal tmpAmount = amount.add((BigDecimal) model.getValue("amount" + colIndex, rowIndex));
                    model.setValue("amount" + colIndex, tmpAmount, rowIndex);
                }

            }


        }
        //汇总行：第0行=1,2   第3行=4,5    第6行=7,8,9,10
        for (int i = 1; i <= 3; i++) {
            // This runs only after all lines are added, so the sums see final values; rows 0, 3
            // and 6 have no rowAndItemMap entry and receive only these sums. Example: if amount2
            // is 100 in row 1 and 20 in row 2, row 0 gets 120.
            String colName = "amount" + i;
            model.setValue(colName, addRowAmount(colName, 1, 2), 0);
            model.setValue(colName, addRowAmount(colName, 4, 5), 3);
            model.setValue(colName, addRowAmount(colName, 7, 8, 9, 10), 6);
        }


    }

    /**
     * Keys have the form rowIndex_mode, where mode is contains or equals, and values are localized
     * item names compared against the zh_CN report item name. The map is rebuilt for every line
     * processed.
     */
    private Map<String, String> rowAndItemMap() {
        Map<String, String> map = new HashMap<String, String>(16);
        map.put("1_contains", ResManager.loadKDString("营业收入", "TctrcSybPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
        map.put("2_contains", ResManager.loadKDString("营业外收入", "TctrcSybPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
        map.put("4_contains", ResManager.loadKDString("营业成本", "TctrcSybPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
        map.put("5_contains", ResManager.loadKDString("营业外支出", "TctrcSybPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
        map.put("7_equals", ResManager.loadKDString("销售费用", "TctrcSybPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
        map.put("8_equals", ResManager.loadKDString("管理费用", "TctrcSybPlugin_5", "taxc-tctrc-formplugin", new Object[0]));
        map.put("9_equals", ResManager.loadKDString("研发费用", "TctrcSybPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        map.put("10_equals", ResManager.loadKDString("财务费用", "TctrcSybPlugin_7", "taxc-tctrc-formplugin", new Object[0]));
        map.put("11_contains", ResManager.loadKDString("投资收益", "TctrcSybPlugin_8", "taxc-tctrc-formplugin", new Object[0]));
        map.put("12_contains", ResManager.loadKDString("利润总额", "TctrcSybPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
        map.put("13_contains", ResManager.loadKDString("所得税费用", "TctrcSybPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
        map.put("14_contains", ResManager.loadKDString("净利润", "TctrcSybPlugin_11", "taxc-tctrc-formplugin", new Object[0]));

        return map;
    }

    /**
     * Sums one column over the given rows starting from zero; each addressed cell must hold a
     * BigDecimal for the cast and add to work.
     */
    private BigDecimal addRowAmount(String colName, int... rowIndex) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i : rowIndex) {
            totalAmount = totalAmount.add((BigDecimal) getModel().getValue(colName, i));
        }
        return totalAmount;
    }

    /**
     * For every row, change2 compares amount2 with amount1 and change3 compares amount3 with
     * amount2, as (current minus previous) times HealthUtil.ONEHUNDRED divided by previous. The
     * result is rounded half-up to two decimals and stored as text with a percent sign appended.
     */
    private void calEntityChange() {
        int size = this.getModel().getEntryRowCount(SYBENTITY);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            for (int i = 2; i <= 3; i++) {
                String changeColName = "change" + i;
                String curAmtColName = "amount" + i;
                String preAmtColName = "amount" + (i - 1);
                BigDecimal curAmount = (BigDecimal) this.getModel().getValue(curAmtColName, rowIndex);
                BigDecimal preAmount = (BigDecimal) this.getModel().getValue(preAmtColName, rowIndex);
                // When either amount is zero the division is skipped, which avoids dividing by
                // zero and leaves that change cell unset.
                if (curAmount.compareTo(BigDecimal.ZERO) != 0 && preAmount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal change = curAmount.subtract(preAmount).multiply(HealthUtil.ONEHUNDRED).divide(preAmount, 2, RoundingMode.HALF_UP);
                    this.getModel().setValue(changeColName, change + "%", rowIndex);
                }

            }
        }


    }

}
