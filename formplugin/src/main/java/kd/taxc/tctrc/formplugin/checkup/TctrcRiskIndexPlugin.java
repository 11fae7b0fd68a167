/*
 * Fills the risk-index entry grid "entryentityrisk" after a successful "checkup" operation. It
 * either replays a saved tctrc_risk_detail_record for the sbbid held in the page cache, or
 * computes fresh results through TctrcRiskIndexBusiness and saves them as a new record.
 * afterDoOperation reads the org, the period and the cached flags, clears the grid and hands off
 * to setValue. In compute mode the static helpers choose each detail row's result text and
 * guidance text from the index's risktype. Every filled row also gets a risk-level icon from
 * getRiskLevelIcon, pushed to the client through setCustomProperties.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.business.checkup.TctrcRiskIndexBusiness;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.enums.ExistEnum;
import kd.taxc.tctrc.common.enums.RiskLevelDbEnum;
import kd.taxc.tctrc.common.util.BigDecimalUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 风险指标插件
 */
public class TctrcRiskIndexPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click listening on the toolbar control "toolbarap" so its button clicks
        // are routed to this plugin.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 自查
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && "checkup".equals(args.getOperateKey())) {
            // Nothing is refreshed unless the page cache holds the string "true" under
            // checkResult; a null or any other value leaves the grid as it was.
            String result = this.getPageCache().get("checkResult");
            if (Boolean.TRUE.toString().equals(result)) {
                Date startDate = this.getModel().getDataEntity().getDate("startdate");
                Date endDate = this.getModel().getDataEntity().getDate("enddate");
                Long orgId = this.getModel().getDataEntity().getLong("org.id");
                // The end date is replaced by HealthUtil.getLastDateOfMonth of itself, the same
                // adjustment TctrcSjfbPlugin makes before its own query.
                endDate = HealthUtil.getLastDateOfMonth(endDate);
                String sbbid = this.getPageCache().get("sbbid");
                String isrecord = this.getPageCache().get("isrecord");
                // Existing rows are removed first because setValue only appends rows; without
                // this, repeated checkups would stack their results in the grid.
                this.getModel().deleteEntryData("entryentityrisk");
                setValue(orgId, startDate, endDate, sbbid, isrecord);
            }
        }

    }


    /**
     * Maps a risk-level label to an icon path by comparing it with the localized high, medium and
     * low texts, so the label must be in the current resource language; null or any other text
     * gets the fallback icon.
     */
    public String getRiskLevelIcon(String riskLevel) {
        if (ResManager.loadKDString("高", "TctrcRiskIndexPlugin_0", "taxc-tctrc-formplugin",
                new Object[0]).equals(riskLevel)) {
            return "/images/pc/emotion/swy_fxdjg_119_119.png";
        } else if (ResManager.loadKDString("中", "TctrcRiskIndexPlugin_1", "taxc-tctrc-formplugin",
                new Object[0]).equals(riskLevel)) {
            return "/images/pc/emotion/swy_fxdjz_120_119.png";
        } else if (ResManager.loadKDString("低", "TctrcRiskIndexPlugin_2", "taxc-tctrc-formplugin",
                new Object[0]).equals(riskLevel)) {
            return "/images/pc/emotion/swy_fxdjd_120_119.png";
        }
        return "/images/pc/emotion/swy_fx5_223_223.png";
    }

    /**
     * 设置风险指标值
     */
    public void setValue(Long orgId, Date startDate, Date endDate, String sbbid, String isrecord) {
        // Replay mode: when isrecord is "true", rows come from the stored record instead of being
        // recomputed; sbbid must then be a numeric string, or Long.parseLong throws
        // NumberFormatException.
        if (Boolean.TRUE.toString().equals(isrecord)) {
            QFilter qFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            // Loads every record with this sbbid, with all its sub fields; if several exist, the
            // entries of all of them are appended in load order.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_risk_detail_record", MetadataUtil.getAllSubFieldString("tctrc_risk_detail_record"), new QFilter[]{qFilter});
            for (DynamicObject record : dynamicObjects) {
                DynamicObjectCollection dynamicObjectCollection = record.getDynamicObjectCollection("entryentity");
                int i = 0;
                for (DynamicObject entryObject : dynamicObjectCollection) {
                    int row = this.getModel().createNewEntryRow("entryentityrisk");
                    // 风险指标
                    this.getModel().setValue("risktitle", entryObject.getString("riskname"), row);
                    // 风险表达式
                    this.getModel().setValue("expression", entryObject.getString("riskexpression"), row);
                    // 所属期
                    this.getModel().setValue("datestring", entryObject.getString("skssqq"), row);
                    // 风险等级
                    this.getModel().setValue("rlevel", entryObject.getString("risklevel"), row);
                    // 风险说明
                    this.getModel().setValue("describe", entryObject.getString("riskdes"), row);
                    // 指标结果值
                    this.getModel().setValue("resultvalue", entryObject.getString("riskresult"), row);
                    // 风险指引
                    this.getModel().setValue("guideentity", entryObject.getString("riskpoint"), row);
                    //风险等级图片
                    Map<String, Object> propertiesMap = new HashMap<>(16);
                    Map<String, Object> pmap = new HashMap<>(16);
                    // The icon is derived from the stored level text, so it follows the same
                    // localized-label matching as in compute mode.
                    propertiesMap.put("src", this.getRiskLevelIcon(entryObject.getString("risklevel")));
                    pmap.put("riskimage", propertiesMap);
                    ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    // setCustomProperties on the entry control sets the src of the riskimage cell
                    // in that row; the icon is not part of the saved record and is rebuilt on each
                    // fill.
                    client.invokeControlMethod("entryentityrisk", "setCustomProperties", row++, pmap);
                    i++;
                }
            }
            // Removing isrecord means the next checkup finds no "true" flag and takes the compute
            // branch, unless the flag is cached again.
            this.getPageCache().put("isrecord", null);
        } else {
            // selectData returns recordMap, mapping a detail id to an existence code, and
            // resultMap, one map per index holding name, expression, describe, risktype, the
            // guidance collections and a detail list; each detail becomes one grid row and one
            // saved entry.
            Map<String, Object> dataMap = TctrcRiskIndexBusiness.selectData(orgId, startDate, endDate);
            Map<Long, String> recordMap = (Map<Long, String>) dataMap.get("recordMap");
            Map<Long, Map<String, Object>> resultMap = (Map<Long, Map<String, Object>>) dataMap.get("resultMap");
            // A new record is built alongside the grid and holds the same values as the displayed
            // rows, so a later replay can show them without recomputation.
            DynamicObject mainObject = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_detail_record");
            mainObject.set("sbbid", Long.parseLong(sbbid));
            DynamicObjectCollection entryCollection = mainObject.getDynamicObjectCollection("entryentity");
            for (Map.Entry<Long, Map<String, Object>> entry : resultMap.entrySet()) {
                Map<String, Object> childMap = entry.getValue();
                List<DynamicObject> detailList = (List<DynamicObject>) childMap.get("detail");
                for (DynamicObject detail : detailList) {
                    int index = this.getModel().createNewEntryRow("entryentityrisk");
                    DynamicObject newEntry = entryCollection.addNew();
                    // 风险指标
                    this.getModel().setValue("risktitle", childMap.get("name"), index);
                    // 风险表达式
                    this.getModel().setValue("expression", childMap.get("expression"), index);
                    // 所属期
                    this.getModel().setValue("datestring", detail.get("datestring"), index);
                    // 风险等级
                    this.getModel().setValue("rlevel", detail.get("rlevel.name"), index);
                    // 风险说明
                    if (StringUtils.isNotEmpty((String) childMap.get("describe"))) {
                        // describe is written to the grid only when it is non-empty, while the
                        // saved riskdes takes the value as it is, empty or null included.
                        this.getModel().setValue("describe", childMap.get("describe"), index);
                    }
                    // 指标结果值
                    Long rlevelId = detail.getLong("rlevel.id");
                    // The result can be null when recordMap has no code for a detail of a non-"1"
                    // risktype; the cell is then left blank and null is saved as riskresult.
                    Object resultValue = getResultValue(recordMap, detail, childMap, rlevelId);
                    if (resultValue != null) {
                        this.getModel().setValue("resultvalue", resultValue, index);
                    }
                    // 风险指引
                    String guideentity = setGuideentity(childMap, detail);
                    // guideentity is null when getbmvalue returns "wrong" and empty when no
                    // guidance text is filled; in both cases the grid cell is skipped but the
                    // value is still saved as riskpoint.
                    if (StringUtils.isNotEmpty(guideentity)) {
                        this.getModel().setValue("guideentity", guideentity, index);
                    }
                    //风险等级图片
                    Map<String, Object> propertiesMap = new HashMap<>(16);
                    Map<String, Object> pmap = new HashMap<>(16);
                    propertiesMap.put("src", this.getRiskLevelIcon(detail.getString("rlevel.name")));
                    pmap.put("riskimage", propertiesMap);

                    newEntry.set("riskname", childMap.get("name"));
                    newEntry.set("skssqq", detail.get("datestring"));
                    newEntry.set("riskresult", resultValue);
                    newEntry.set("risklevel", detail.get("rlevel.name"));
                    newEntry.set("riskpoint", guideentity);
                    newEntry.set("riskdes", childMap.get("describe"));
                    newEntry.set("riskexpression", childMap.get("expression"));
                    // number stores the grid row index at which this entry was shown.
                    newEntry.set("number", index);

                    ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    client.invokeControlMethod("entryentityrisk", "setCustomProperties", index++, pmap);
                }
            }
            // Saved once, after all rows are built, as a new record for this sbbid.
            SaveServiceHelper.save(new DynamicObject[]{mainObject});
        }
    }

    /**
     * Picks the guidance text. For risktype "1" the result is compared with the benchmark: below
     * it uses guideentity21/handledesc21, at or above it uses guideentity2/handledesc2, and with
     * no usable result it returns null. For example, result 0.5 against bmvalue 0.8 gives "down".
     * Other risk types always use guideentity2.
     */
    private static String setGuideentity(Map<String, Object> childMap, DynamicObject detail) {
        if ("1".equals(childMap.get("risktype"))) {
            String updownFlag = getbmvalue(detail);
            if ("down".equals(updownFlag)) {
                return getGuideentity((DynamicObjectCollection) childMap.get("guideentity21"), "handledesc21");
            } else if ("up".equals(updownFlag)) {
                return getGuideentity((DynamicObjectCollection) childMap.get("guideentity2"), "handledesc2");
            } else {
                return null;
            }
        } else {
            return getGuideentity((DynamicObjectCollection) childMap.get("guideentity2"), "handledesc2");
        }
    }


    /**
     * Returns "wrong" when the result is empty or the text "null". Otherwise it compares the
     * result with risk.bmvalue: strictly less gives "down", equal or greater gives "up". Both
     * values go through toString, so they must parse as BigDecimal.
     */
    private static String getbmvalue(DynamicObject detail) {
        Object resultValue = detail.get("result");
        BigDecimal bmvalue = detail.getBigDecimal("risk.bmvalue");

        if (EmptyCheckUtils.isEmpty(resultValue) || (("null").equalsIgnoreCase(String.valueOf(resultValue)))) {
            return "wrong";
        }
        return new BigDecimal(resultValue.toString()).compareTo(new BigDecimal(bmvalue.toString())) < 0 ? "down" : "up";
    }

    private static String getGuideentity(DynamicObjectCollection guideEntries, String fieldKey) {
        // Joins the non-empty fieldKey texts of all guidance entries with single spaces, in entry
        // order; an empty collection or all-empty texts give an empty string.
        return guideEntries.stream().filter(v -> StringUtils.isNotEmpty(v.getString(fieldKey)))
                .map(v -> v.getString(fieldKey))
                .collect(Collectors.joining(" "));
    }

    /**
     * Risktype "1" shows the computed numeric result; any other risktype shows an existence name
     * looked up in recordMap by the detail's id.
     */
    private static Object getResultValue(Map<Long, String> recordMap, DynamicObject detail, Map<String, Object> childMap, Long rlevelId) {
        if ("1".equals(childMap.get("risktype"))) {
            return getIndexResult(detail);
        } else {
            return getIndexRiskResult(recordMap, detail.getLong("id"), rlevelId);
        }
    }


    /**
     * Returns null when no existence code is recorded for this detail; for the no-risk level the
     * reverse name of the code is shown, otherwise its direct name.
     */
    private static Object getIndexRiskResult(Map<Long, String> recordMap, Long resultId, Long rlevelId) {
        if (!recordMap.containsKey(resultId)) {
            return null;
        }
        String exist = recordMap.get(resultId);
        if (RiskLevelDbEnum.NO_RISK.getCode().equals(rlevelId.toString())) {
            return ExistEnum.getReverseName(exist);
        } else {
            return ExistEnum.getName(exist);
        }
    }

    /**
     * Empty results and the literal text "null" count as no value and are shown as HealthUtil's
     * no-value string. resultshow "1" passes the value to BigDecimalUtil.setScale with scale 4.
     * Any other setting shows a percentage: 0.12345 × 100 = 12.345, rounded half-up to 12.35 and
     * shown as "12.35%".
     */
    private static Object getIndexResult(DynamicObject detail) {
        String resultShow = detail.getString("risk.resultshow");
        Object resultValue = detail.get("result");
        if (EmptyCheckUtils.isEmpty(resultValue) || (("null").equalsIgnoreCase(String.valueOf(resultValue)))) {
            resultValue = null;
        }
        if ("1".equals(resultShow)) {
            return EmptyCheckUtils.isEmpty(resultValue) ? HealthUtil.getFormatNoValueString() : BigDecimalUtil.setScale(resultValue, 4);
        } else {
            return EmptyCheckUtils.isEmpty(resultValue) ? HealthUtil.getFormatNoValueString() : BigDecimalUtil.toBigDecimal(resultValue).multiply(BigDecimalUtil.toBigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        this.getPageCache().get("quescount");
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // The form starts from an empty DynamicObject of the model's own entity type, which is set
        // on the event in place of a data entity created by the framework.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        e.setDataEntity(dataEntity);
    }

}
