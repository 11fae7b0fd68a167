/*
 * Catalogue of importable report kinds, each carrying a code, a localized name, the import dialog
 * to open, an optional table and description, and its own getCustomParam for building the dialog's
 * parameters. Every constant overrides getCustomParam and returns a map with the single key
 * "templatetypelist". The two finance-statement kinds fill it with a set of template ids, while
 * the other kinds fill it with a list of template codes. Callers resolve a kind from its code with
 * getImportDeclareReportEnumByNumber and then ask it for those parameters.
 */
package kd.taxc.tctrc.business.checkup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.tctrc.business.org.TaxOrgTakeRelationBussiness;
import kd.taxc.tctrc.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 财报申报表枚举
 **/
public enum ImportDeclareReportEnum {
    //资产负债表
    CWBB_ZCFZB("zcfzb", new MultiLangEnumBridge("资产负债表", "ImportDeclareReportEnum_0", "taxc-tctrc-business"), "tdm_finance_import", "tcvvt_main_declare_list", null){
        // With a non-null, non-zero organization, the organization is expanded to its related
        // organizations for the start–end period (view "10"), and the balance-sheet templates of
        // each are gathered. A HashSet drops ids shared by several organizations. With a null or
        // zero organization, every template of this type is loaded, with no org scoping or date
        // check.
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            Map<String,Object> map=new HashMap<>(2);
            Set<Long> typelist=new HashSet<>(2);
            if (orgId!=null && orgId!=0l){
                Map<Long, List<Long>> orgRelationMapByTaxOrgs = TaxOrgTakeRelationBussiness.getOrgRelationMapByTaxOrgsAndView(Collections.singletonList(orgId), start, end, "10");
                List<Long> orgIdList = orgRelationMapByTaxOrgs.get(orgId);

                // Each related organization is queried separately through queryBaseData, which
                // keeps only templates in effect at the moment of the call.
                orgIdList.stream().forEach(relatedOrgId -> {
                    List<Long> templateIds = TctrcImportBuiness.queryBaseData("tdm_finance_template",
                            relatedOrgId,
                            new QFilter("templatetype","=","zcfzb"),
                            "id");
                    if (ObjectUtils.isNotEmpty(templateIds)){
                        typelist.addAll(templateIds);
                    }
                });
            }else {
                DynamicObject[] templates = BusinessDataServiceHelper.load("tdm_finance_template", "id", new QFilter[]{new QFilter("templatetype", "=", "zcfzb")});
                List<Long> ids = Arrays.asList(templates).stream().map(template -> template.getLong("id")).collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(ids)){
                    typelist.addAll(ids);
                }
            }
            // The value here is a Set of Long ids, whereas the tax-return kinds store a List of
            // String codes under the same key.
            map.put("templatetypelist",typelist);
            return map;
        }

    },
    //利润表
    CWBB_LRB("lrb", new MultiLangEnumBridge("利润表", "ImportDeclareReportEnum_1", "taxc-tctrc-business"), "tdm_finance_import", null, null){
        // Same lookup as the balance-sheet kind, filtered on the income-statement template type
        // "lrb" instead.
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            Map<String,Object> map=new HashMap<>(2);
            Set<Long> typelist=new HashSet<>(2);
            if (orgId!=null && orgId!=0l){
                Map<Long, List<Long>> orgRelationMapByTaxOrgs = TaxOrgTakeRelationBussiness.getOrgRelationMapByTaxOrgsAndView(Collections.singletonList(orgId), start, end, "10");
                List<Long> orgIdList = orgRelationMapByTaxOrgs.get(orgId);

                orgIdList.stream().forEach(relatedOrgId -> {
                    List<Long> templateIds = TctrcImportBuiness.queryBaseData("tdm_finance_template",
                            relatedOrgId,
                            new QFilter("templatetype","=","lrb"),
                            "id");
                    if (ObjectUtils.isNotEmpty(templateIds)){
                        typelist.addAll(templateIds);
                    }
                });
            }else {
                DynamicObject[] templates = BusinessDataServiceHelper.load("tdm_finance_template", "id", new QFilter[]{new QFilter("templatetype", "=", "lrb")});
                List<Long> ids = Arrays.asList(templates).stream().map(template -> template.getLong("id")).collect(Collectors.toList());
                if (ObjectUtils.isNotEmpty(ids)){
                    typelist.addAll(ids);
                }
            }
            map.put("templatetypelist",typelist);
            return map;
        }
    },
    //税局导入财务报表
    TCVVT_CWBB("tcvvt_cwbb", new MultiLangEnumBridge("税局版财务报表", "ImportDeclareReportEnum_2", "taxc-tctrc-business"), "bdtaxr_import_dialog_new",null,null){
        // Returns a fixed list of five template codes; the organization and period arguments are
        // not used.
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            Map<String,Object> map=new HashMap<>(2);
            List<String> typelist=new ArrayList<>(2);
            typelist.add("FR0001");
            typelist.add("FR0002");
            typelist.add("FR0003");
            typelist.add("FR0004");
            typelist.add("FR0011");
            map.put("templatetypelist",typelist);
            return map;
        }
    },
    /**
     * 增值税申报表
     * */
    ZZSSBB("zzssbb", new MultiLangEnumBridge("增值税申报表", "ImportDeclareReportEnum_3", "taxc-tctrc-business"), "bdtaxr_import_dialog_new",null,null){
        // Passes the app id "tcvat", not this constant's own code, so the codes come from the tax
        // type registered under that id.
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            return getCustomParamByTaxTypeEnum("tcvat");
        }
    },
    /**
     * 企业所得税预缴申报表
     * */
    TCCITYJ("tccit_yj", new MultiLangEnumBridge("企业所得税预缴申报表", "ImportDeclareReportEnum_4", "taxc-tctrc-business"), "bdtaxr_import_dialog_new",null,null){
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            return getCustomParamByTaxTypeEnum("tccit_yj");
        }
    },
    /**
     * 企业所得税汇算清缴申报表
     * */
    TCCITHJ("tccit_hj", new MultiLangEnumBridge("企业所得税汇算清缴", "ImportDeclareReportEnum_5", "taxc-tctrc-business"), "bdtaxr_import_dialog_new",null,null){
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            return getCustomParamByTaxTypeEnum("tccit_hj");
        }
    },
    /**
     * 财产和行为税申报表
     * */
    TCRET_CXS("tcret_cxs", new MultiLangEnumBridge("财产和行为税申报表", "ImportDeclareReportEnum_6", "taxc-tctrc-business"), "bdtaxr_import_dialog_new",null,null){
        // Returns a one-element list holding "ccxws", regardless of organization and period.
        @Override
        public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
            Map<String,Object> map=new HashMap<>(2);
            List<String> typelist=new ArrayList<>(2);
            typelist.add("ccxws");
            map.put("templatetypelist",typelist);
            return map;
        }
    };

    //编号
    private String number;
    //名称
    private MultiLangEnumBridge name;
    //导入弹窗
    private String importDialog;
    /**
     * Only the balance-sheet kind sets a table, and description is null for every constant.
     */
    private String table;
    private MultiLangEnumBridge description;

    /**
     * Looks up the tax type by app id and copies its template codes into a list. When no tax type
     * matches, the map still holds the key with an empty list, so callers never find the key
     * missing.
     */
    public Map<String,Object> getCustomParamByTaxTypeEnum(String type){

        Map<String,Object> map=new HashMap<>(2);
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.valueOfAppId(type);
        List<String> typelist = new ArrayList<>(2);
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(taxTypeEnum)){
            typelist=Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
        }
        map.put("templatetypelist",typelist);
        return map;
    }

    /**
     * Fallback for constants without their own override; every current constant overrides it, so
     * this empty map is reached only by a constant added without one.
     */
    public Map<String,Object> getCustomParam(Long orgId,Date start,Date end){
        return new HashMap<>(2);
    }

    /**
     * 根据报表编码获取对应枚举，找不到时返回null
     */
    public static ImportDeclareReportEnum getImportDeclareReportEnumByNumber(String number){
        // Matches codes ignoring case, so "ZCFZB" finds CWBB_ZCFZB. A null or unknown code falls
        // through to null, because equalsIgnoreCase(null) is false.
        ImportDeclareReportEnum[] importDeclareReportEnums = ImportDeclareReportEnum.values();

        for(ImportDeclareReportEnum importDeclareReportEnum : importDeclareReportEnums){
            if(importDeclareReportEnum.number.equalsIgnoreCase(number)) {
                return importDeclareReportEnum;
            }
        }

        return null;
    }



    ImportDeclareReportEnum(String number, MultiLangEnumBridge name, String importDialog,String table, MultiLangEnumBridge description) {
        this.number = number;
        this.name = name;
        this.importDialog = importDialog;
        this.table=table;
        this.description = description;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getImportDialog() {
        return importDialog;
    }

    public String getTable() {
        return table;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }
}
