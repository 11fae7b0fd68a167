/*
 * Holds the string codes that name tax-filing and financial-report template types, and four lookup
 * tables keyed by those codes, all filled once by the static initialiser when the class loads. MAP
 * and NSRTYPEMAP both turn a code into display text through ResManager.loadKDString, but they
 * cover different sets of codes and sometimes give the same code different text. FINANCE_MAP links
 * the eight financial-statement codes to fixed target strings. TYPE_MAP groups codes under a
 * category key. The getters hand out the tables themselves, so every caller reads and writes one
 * shared instance.
 */
package kd.taxc.tctrc.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板类型常量
 *
 */
public class TemplateTypeConstant {

	/* 增值税涉税申报 */
	public static final String ZZSYBNSR = "zzsybnsr";// 增值税一般纳税人申报
	/**
	 * The draft_ codes are separate keys from their base codes, so a lookup by "zzsybnsr" never
	 * finds a "draft_zzsybnsr" entry. Each draft code has to be registered in every table where it
	 * should appear.
	 */
	public static final String DRAFT_ZZSYBNSR = "draft_zzsybnsr";// 增值税底稿
	public static final String DRAFT_ZZSXGMNSR = "draft_zzsxgmnsr";
	public static final String DRAFT_ZZSYBNSR_YBHZ = "draft_zzsybnsr_ybhz";

	/**
	 * Of these four codes, only ZZSYBNSR_YBFZ is put into none of the tables, so MAP.get and
	 * NSRTYPEMAP.get return null for it.
	 */
	public static final String ZZSYBNSR_ZJG = "zzsybnsr_zjg";// 总机构
	public static final String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";// 汇总一般企业
	public static final String ZZSYBNSR_YBFZ = "zzsybnsr_ybfz";
	public static final String ZZSYBNSR_FZJG = "zzsybnsr_fzjg";// 分支机构汇总申报

	/**
	 * ZZSXGMNSR and ZZSXGMNSRJIDU are distinct keys with distinct display text. Both sit in the
	 * "zzs" group of TYPE_MAP.
	 */
	public static final String ZZSXGMNSR = "zzsxgmnsr";// 增值税小规模纳税人申报
	public static final String ZZSXGMNSRJIDU = "zzsxgmnsrjidu";// 增值税小规模纳税人(季度申报)
	public static final String ZZSACCOUNT = "zzsaccount";// 增值税纳税申报季度台账
	public static final String ZZSACCOUNTMONTH = "zzsaccountmonth";
	public static final String ZZSYJSKB = "zzsyjskb";// 增值税预缴税款表

	/* 企业所得税 */
	public static final String QYSDS_HDZS_YB = "qysds_hdzs_yb";// 核定所得税月报
	/**
	 * Of the income-tax codes, QYSDSYB, QYSDS_HDZS_YB and QYSDSNB_DG are in MAP but not in
	 * NSRTYPEMAP. DRAFT_QYSDSJB and DRAFT_QYSDSNB are in NSRTYPEMAP but not in MAP.
	 */
	public static final String QYSDS_HDZS_JB = "qysds_hdzs_jb";// 核定所得税季报
	public static final String QYSDS_HDZS_NB = "qysds_hdzs_nb";// 核定所得税年报
	public static final String QYSDSYB = "qysdsyb";// 企业所得税月报
	public static final String QYSDSJB = "qysdsjb";// 企业所得税季报
	public static final String DRAFT_QYSDSJB = "draft_qysdsjb";// 企业所得税季报-底稿
	public static final String QYSDSNB = "qysdsnb";// 企业所得税年报
	public static final String DRAFT_QYSDSNB = "draft_qysdsnb";// 企业所得税年报-底稿
	public static final String QYSDSNB_FZJG = "qysdsnb_fzjg";// 分支机构企业所得税年报
	public static final String QYSDSNB_DG = "qysdsnb_dg";// 企业所得税年报底稿

	/* 财务报表 */
	public static final String XJLLB = "xjllb";// 现金流量表
	/**
	 * These eight codes are the only keys of FINANCE_MAP. They also make up the CWBB group of
	 * TYPE_MAP, in the same order.
	 */
	public static final String ZCFZB = "zcfzb";// 资产负债表
	public static final String LRB = "lrb";// 利润表
	public static final String SYZQYBDB = "syzqybdb";// 所有者权益变动表
	public static final String HBXJLLB = "hbxjllb";// 合并现金流量表
	public static final String HBZCFZB = "hbzcfzb";// 合并资产负债表
	public static final String HBLRB = "hblrb";// 合并利润表
	public static final String HBSYZQYBDB = "hbsyzqybdb";// 合并所有者权益变动表

	/* 千户集团报表 */
	public static final String QHJTBS_GBCW = "gbcw"; // 个别财务报表
	public static final String QHJTBS_HBCW = "hbcw"; // 合并财务报表
	public static final String QHJTBS_MCXXB = "mcxxb";// 名册信息表
	public static final String ZDSYBS_QYXXB = "zdsybsqyxxb"; // 重点税源企业基本信息表

	/* 国地税财务报表 */
	public static final String FR0001 = "FR0001";// 一般企业_未执行
	public static final String FR0002 = "FR0002";// 一般企业_已执行
	public static final String FR0003 = "FR0003";// 小企业会计准则
	public static final String FR0004 = "FR0004";// 企业会计制度

	/* 附加税费 */
	public static final String FJSF = "fjsf";

	/* 消费税 */
	public static final String XFS = "xfs";// 烟类消费税
	public static final String DRAFT_XFS = "draft_xfs";// 烟类消费税底稿
	public static final String XFSJYPF = "xfsjypf";// 卷烟批发消费税
	public static final String DRAFT_XFSJYPF = "draft_xfsjypf";// 卷烟批发消费税底稿
	/**
	 * XFSJL through XFSQT are put into none of the tables, so any lookup of them returns null.
	 * TYPE_MAP's "xfs" group holds only XFS and XFSJYPF.
	 */
	public static final String XFSJL = "xfsjl";
	public static final String XFSCPY = "xfscpy";
	public static final String XFSXQC = "xfsxqc";
	public static final String XFSDC = "xfsdc";
	public static final String XFSTL = "xfstl";
	public static final String XFSQT = "xfsqt";

	/* 地方税费 */
	public static final String TCEPT = "tcept";// 环保税
	public static final String TCVVT = "tcvvt";// 车船税
	public static final String YYS = "yys";// 烟叶税
	public static final String TCRT = "tcrt";// 资源税
	public static final String YHS = "yhs";// 印花税
	public static final String DRAFT_YHS = "draft_yhs";// 印花税底稿
	public static final String FCS = "fcs";// 房产税
	/**
	 * FCS_PRICE, FCS_HIRE and DRAFT_YHS appear only in NSRTYPEMAP. MAP.get returns null for them.
	 */
	public static final String FCS_PRICE = "fcsprice";// 从价计征房产税
	public static final String FCS_HIRE = "fcshire";// 从租计征房产税
	public static final String CZTDSYS = "cztdsys";// 城镇土地使用税
	public static final String FCSCZTDSYS = "fcscztdsys";// 房产税、城镇土地使用税

	/* 财务报表 */
	private static final String CWBB = "cwbb";// 财务报表
	private static final String CWBS = "cwbs";// 财务报告

	// 千户集团报送
	/* 千户集团信息常量 */
	public static final String QHJTBS = "qhjtbs";
	/* 重点税源企业报送 */
	private static final String ZDSYBS = "zdsybs";

	/* 财产行为税 */
	public static final String CCXWS = "ccxws";
	/* 水资源税 */
	public static final String TCWAT = "tcwat";
	/**
	 * These two codes form the TCWAT group in TYPE_MAP. The group leaves out TCWAT itself,
	 * although TCWAT has its own entries in MAP and NSRTYPEMAP.
	 */
	public static final String TCWAT_DECLARE_A = "szys_a";
	public static final String TCWAT_DECLARE_B = "szys_b";

	/**
	 * Maps a template code to display text. The LinkedHashMap keeps insertion order, so iteration
	 * follows the put order of the static block, and later puts do not reorder earlier entries.
	 * The 16 is only an initial capacity; the map grows to hold all its entries.
	 */
	private static final Map<String, String> MAP = new LinkedHashMap<String, String>(16);// 模板类型

	/**
	 * Same ordering and growth as MAP, but the values are fixed strings, not text loaded through
	 * ResManager.
	 */
	private static final Map<String, String> FINANCE_MAP = new LinkedHashMap<String, String>(16);// 财报模板类型

	/**
	 * 报表类型对应
	 */
	private static final Map<String, String> NSRTYPEMAP = new LinkedHashMap<String, String>(16);

	/* 申报大类 */
	private static final Map<String, String[]> TYPE_MAP = new LinkedHashMap<String, String[]>();

	static {
		// 模板类型-增值税、企业所得税
		MAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-tctrc-common", new Object[0]));
		// Each put passes loadKDString the default text, a resource key and the project name. The
		// call runs once, during class initialisation, and the returned string is stored. Later
		// reads through getMap return that stored value without calling loadKDString again.
		MAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税底稿", "TemplateTypeConstant_1", "taxc-tctrc-common", new Object[0]));
		MAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税底稿", "TemplateTypeConstant_2", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_3", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般纳税人总机构一般企业汇总申报", "TemplateTypeConstant_4", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_5", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDSYB, ResManager.loadKDString("企业所得税月报", "TemplateTypeConstant_8", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_9", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDS_HDZS_YB, ResManager.loadKDString("核定所得税月报", "TemplateTypeConstant_11", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定所得税预缴", "TemplateTypeConstant_12", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定所得税年报", "TemplateTypeConstant_13", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构企业所得税年报", "TemplateTypeConstant_14", "taxc-tctrc-common", new Object[0]));
		MAP.put(QYSDSNB_DG, ResManager.loadKDString("企业所得税年报底稿", "TemplateTypeConstant_15", "taxc-tctrc-common", new Object[0]));
		MAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16", "taxc-tctrc-common", new Object[0]));

		// 模板类型-地方税费
		MAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17", "taxc-tctrc-common", new Object[0]));
		// A repeated key in MAP.put replaces the earlier value and keeps the original position.
		// Each code is therefore put once, so each entry's place follows the line that adds it.
		MAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_18", "taxc-tctrc-common", new Object[0]));
		MAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_19", "taxc-tctrc-common", new Object[0]));
		MAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_20", "taxc-tctrc-common", new Object[0]));
		MAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tctrc-common", new Object[0]));
		MAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_22", "taxc-tctrc-common", new Object[0]));
		MAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_23", "taxc-tctrc-common", new Object[0]));
		MAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_24", "taxc-tctrc-common", new Object[0]));

		// 模板类型-财务报表及其他
		MAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_25", "taxc-tctrc-common", new Object[0]));
		// Within MAP the financial statements sit among the other codes and are grouped only by
		// the order of these puts. TYPE_MAP's CWBB entry is what collects them as a category.
		MAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_26", "taxc-tctrc-common", new Object[0]));
		MAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_27", "taxc-tctrc-common", new Object[0]));
		MAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_28", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSACCOUNT, ResManager.loadKDString("增值税纳税申报季度台账", "TemplateTypeConstant_29", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSACCOUNTMONTH, ResManager.loadKDString("增值税纳税申报月度台账", "TemplateTypeConstant_30", "taxc-tctrc-common", new Object[0]));
		MAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tctrc-common", new Object[0]));
		// DRAFT_XFS reuses resource key TemplateTypeConstant_31, the key of XFS, so both codes
		// always show the same text. DRAFT_XFSJYPF and XFSJYPF share key _32 the same way.
		MAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tctrc-common", new Object[0]));
		MAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tctrc-common", new Object[0]));
		MAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tctrc-common", new Object[0]));
		MAP.put(FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_33", "taxc-tctrc-common", new Object[0]));
		MAP.put(FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_34", "taxc-tctrc-common", new Object[0]));
		MAP.put(FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_35", "taxc-tctrc-common", new Object[0]));
		MAP.put(FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_36", "taxc-tctrc-common", new Object[0]));
		MAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_37", "taxc-tctrc-common", new Object[0]));
		MAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_38", "taxc-tctrc-common", new Object[0]));
		MAP.put(HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_39", "taxc-tctrc-common", new Object[0]));
		MAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_40", "taxc-tctrc-common", new Object[0]));
		MAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_41", "taxc-tctrc-common", new Object[0]));
		MAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_42", "taxc-tctrc-common", new Object[0]));
		MAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_43", "taxc-tctrc-common", new Object[0]));
		// Each MAP entry uses its own resource key. Where NSRTYPEMAP uses a different key for the
		// same code, the two tables can show different text for one template.
		MAP.put(QHJTBS, ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_44", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源企业基本信息表", "TemplateTypeConstant_45", "taxc-tctrc-common", new Object[0]));
		MAP.put(ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表", "TemplateTypeConstant_46", "taxc-tctrc-common", new Object[0]));
		MAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税底稿", "TemplateTypeConstant_47", "taxc-tctrc-common", new Object[0]));
		MAP.put(CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_48", "taxc-tctrc-common", new Object[0]));
		MAP.put(TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_49", "taxc-tctrc-common", new Object[0]));
		MAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_50", "taxc-tctrc-common", new Object[0]));
		MAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_51", "taxc-tctrc-common", new Object[0]));

		// Each of the eight statement codes gets a target string of its own. A code outside these
		// eight gets null from FINANCE_MAP.get, and callers must handle that case.
		FINANCE_MAP.put(XJLLB, "tdm_finance_xjllb");
		FINANCE_MAP.put(ZCFZB, "tdm_finance_zcfzb");
		FINANCE_MAP.put(LRB, "tdm_finance_lrb");
		FINANCE_MAP.put(SYZQYBDB, "tdm_fanance_qybdb");
		FINANCE_MAP.put(HBXJLLB, "tdm_finance_hbxjllb");
		FINANCE_MAP.put(HBZCFZB, "tdm_finance_hbzcfzb");
		FINANCE_MAP.put(HBLRB, "tdm_finance_hblrb");
		FINANCE_MAP.put(HBSYZQYBDB, "tdm_fanance_hbqybdb");

		// NSRTYPEMAP holds its own text per code. For several codes it reuses MAP's resource key
		// and so matches MAP's text, but not for every code.
		NSRTYPEMAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税", "TemplateTypeConstant_52", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税", "TemplateTypeConstant_53", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税", "TemplateTypeConstant_54", "taxc-tctrc-common", new Object[0]));
		// Resource key TemplateTypeConstant_9 here labels DRAFT_QYSDSJB, while in MAP the same key
		// labels QYSDSJB. So the draft code shows the text that MAP gives the non-draft code.
		NSRTYPEMAP.put(DRAFT_QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_9", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_3", "taxc-tctrc-common", new Object[0]));
		// ZZSYBNSR_YBHZ uses key _55 here and key _4 in MAP, so its label depends on which table
		// is read.
		NSRTYPEMAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般企业汇总申报（一般纳税人总机构）", "TemplateTypeConstant_55", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_5", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7", "taxc-tctrc-common", new Object[0]));
		// QYSDSJB and QYSDSNB take keys _56 and _57 here, not MAP's _9 and _10. Reading the same
		// code from the two maps therefore gives different labels.
		NSRTYPEMAP.put(QYSDSJB, ResManager.loadKDString("预缴申报", "TemplateTypeConstant_56", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QYSDSNB, ResManager.loadKDString("汇算清缴", "TemplateTypeConstant_57", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构汇算清缴", "TemplateTypeConstant_58", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定预缴申报", "TemplateTypeConstant_59", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定汇算清缴", "TemplateTypeConstant_60", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_18", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_19", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_20", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tctrc-common", new Object[0]));
		// DRAFT_YHS shares key _21 with YHS, so both show the same text. It has no MAP entry and
		// no TYPE_MAP group.
		NSRTYPEMAP.put(DRAFT_YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_22", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_23", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_24", "taxc-tctrc-common", new Object[0]));
		// The two property-tax sub-codes exist only in this table. The "fcs" group of TYPE_MAP
		// does not list them.
		NSRTYPEMAP.put(FCS_PRICE, ResManager.loadKDString("从价计征房产税", "TemplateTypeConstant_61", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FCS_HIRE, ResManager.loadKDString("从租计征房产税", "TemplateTypeConstant_62", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_25", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_26", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_27", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_28", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_37", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_38", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_39", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_40", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_41", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_42", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_43", "taxc-tctrc-common", new Object[0]));
		// QHJTBS uses key _63 here but _44 in MAP. ZDSYBS_QYXXB on the next line likewise uses _64
		// here and _45 in MAP.
		NSRTYPEMAP.put(QHJTBS, ResManager.loadKDString("千户集团", "TemplateTypeConstant_63", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源", "TemplateTypeConstant_64", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_48", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_49", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_50", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_51", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_33", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_34", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_35", "taxc-tctrc-common", new Object[0]));
		NSRTYPEMAP.put(FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_36", "taxc-tctrc-common", new Object[0]));

		// Maps a category key to the codes it contains, in the listed order. Keys with no entry
		// give null from get. The "zzs" array has twelve codes, including the draft, account and
		// prepayment codes.
		TYPE_MAP.put("zzs", new String[] { ZZSYBNSR, DRAFT_ZZSYBNSR, DRAFT_ZZSXGMNSR, DRAFT_ZZSYBNSR_YBHZ, ZZSXGMNSR, ZZSXGMNSRJIDU, ZZSACCOUNT, ZZSACCOUNTMONTH, ZZSYJSKB, ZZSYBNSR_ZJG, ZZSYBNSR_YBHZ, ZZSYBNSR_FZJG });
		TYPE_MAP.put("qysds", new String[] { QYSDSJB, QYSDSNB, QYSDSNB_FZJG, QYSDSNB_DG, QYSDS_HDZS_JB, QYSDS_HDZS_NB });
		TYPE_MAP.put("yhs", new String[] { YHS });
		TYPE_MAP.put("fjsf", new String[] { FJSF });
		// A code can belong to more than one category. CZTDSYS, for example, is in both "fcs" and
		// "cztdsys". Searching the arrays to find a code's category can therefore match several
		// keys, and the result depends on LinkedHashMap iteration order.
		TYPE_MAP.put("fcs", new String[] { FCS, CZTDSYS, FCSCZTDSYS });
		TYPE_MAP.put("fcscztdsys", new String[] { FCSCZTDSYS });
		TYPE_MAP.put("cztdsys", new String[] { CZTDSYS });
		TYPE_MAP.put("xfs", new String[] { XFS, XFSJYPF });
		TYPE_MAP.put("tcept", new String[] { TCEPT });
		TYPE_MAP.put("tcrt", new String[] { TCRT });
		TYPE_MAP.put("yys", new String[] { YYS });
		TYPE_MAP.put("tcvvt", new String[] { TCVVT });
		// The CWBB group lists the same eight codes as FINANCE_MAP, in the same order. A change to
		// one list has to be repeated in the other to keep them aligned.
		TYPE_MAP.put(CWBB, new String[] { XJLLB, ZCFZB, LRB, SYZQYBDB, HBXJLLB, HBZCFZB, HBLRB, HBSYZQYBDB });
		TYPE_MAP.put(CWBS, new String[] { FR0001, FR0002, FR0003, FR0004 });
		// Unlike most groups, QHJTBS includes its own category key as the first member, followed
		// by the three report codes.
		TYPE_MAP.put(QHJTBS, new String[] { QHJTBS, QHJTBS_GBCW, QHJTBS_HBCW, QHJTBS_MCXXB });
		TYPE_MAP.put(ZDSYBS, new String[] { ZDSYBS_QYXXB });
		TYPE_MAP.put(CCXWS, new String[]{CCXWS});
		// The last put fixes TCWAT as the final category in iteration order.
		TYPE_MAP.put(TCWAT, new String[]{TCWAT_DECLARE_A, TCWAT_DECLARE_B});
	}

	/**
	 * Returns the shared MAP instance, not a copy. A put or remove by any caller changes what
	 * every later caller sees.
	 */
	public static Map<String, String> getMap() {
		return MAP;
	}

	/**
	 * Returns the shared FINANCE_MAP instance, so changes made by one caller are visible to all
	 * others.
	 */
	public static Map<String, String> getFinanceMap() {
		return FINANCE_MAP;
	}

	/**
	 * Returns the shared NSRTYPEMAP instance. Its labels can differ from MAP's for the same code,
	 * so callers must choose the table that matches the text they need.
	 */
	public static Map<String, String> getNsrtypemap() {
		return NSRTYPEMAP;
	}

	/**
	 * Returns the shared TYPE_MAP along with its arrays. Writing into a returned array changes the
	 * group contents for every caller.
	 */
	public static Map<String, String[]> getTypeMap() {
		return TYPE_MAP;
	}

}
