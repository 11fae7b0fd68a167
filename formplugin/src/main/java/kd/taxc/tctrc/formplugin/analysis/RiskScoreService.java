package kd.taxc.tctrc.formplugin.analysis;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * @Description: 风险得分分析图表服务
 */
public interface RiskScoreService {

    /**
     * 初始化图表
     *
     * @param view 图表所在的卡片页面，查询条件取自其父页面
     * @param type 服务编码
     * @param customParams 页面参数，"jump"为"1"时按传入的数据重画图表
     */
    void initChat(IFormView view, String type, Map<String, Object> customParams);
}
