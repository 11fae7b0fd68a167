/*
 * Builds label and flex panel metadata for forms generated at runtime. createLabel is the base for
 * every label. The first createFlex builds one group of labels per filter condition, with keys
 * that encode the panel key, the position and the element ID. The second createFlex puts a title
 * label and a text label in a panel.
 */
package kd.taxc.tctrc.common.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.taxc.tctrc.common.entity.FilterElement;

/**
 * 动态创建标签、面板
 */
public class LabelUtils {

    /**
     * 文本标签
     *
     * @param foreColor 字体颜色，为空时用默认颜色
     */
    public static LabelAp createLabel(String key, String text, String foreColor) {
        LabelAp labelAp = new LabelAp();
        // The same string is used as both the control ID and the key.
        labelAp.setId(key);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        // Only null leaves the default color; an empty string is still passed to setForeColor.
        if (foreColor != null) {
            labelAp.setForeColor(foreColor);
        }
        return labelAp;
    }

    /**
     * 标题标签：文本左对齐
     */
    public static LabelAp createTitleLabel(String key, String text, String foreColor) {
        LabelAp labelAp = createLabel(key, text, foreColor);
        // Same as a normal label but aligned left.
        labelAp.setTextAlign("left");
        return labelAp;
    }

    /**
     * 核对项面板：每个核对条件一组标签，要素标签的标识为 label_element_&面板标识_&序号_要素id，
     * 对比值为要素时同样（序号后加c），否则为文本标签
     */
    public static FlexPanelAp createFlex(String key, List<FilterElement> elements) {
        FlexPanelAp flexPanelAp = createFlexPanel(key);
        int index = 0;
        for (FilterElement element : elements) {
            FilterElement.EleValue ele = element.getElement();
            if (ele != null) {
                // For panel "p1", position 2 and element ID "e5", the key is
                // "label_element_&p1_&2_e5".
                flexPanelAp.getItems().add(createLabel("label_element_&" + key + "_&" + index + "_" + ele.getId(), ele.getValue(), null));
            }
            FilterElement.EleValue contrast = element.getContrastValue() == null ? null : element.getContrastValue().getElement();
            if (contrast != null) {
                // A contrast element with an ID gets "c" after the position, as in
                // "label_element_&p1_&2c_e5". An empty ID or "undefined" gives the plain key
                // "label_p1_2_contrast".
                String contrastKey = StringUtil.isNotEmpty(contrast.getId()) && !"undefined".equalsIgnoreCase(contrast.getId())
                        ? "label_element_&" + key + "_&" + index + "c_" + contrast.getId() : "label_" + key + "_" + index + "_contrast";
                flexPanelAp.getItems().add(createLabel(contrastKey, contrast.getValue(), null));
            }
            // The index advances for every condition, even one that adds no label, so the numbers
            // in the keys match the conditions' positions in the list.
            index++;
        }
        return flexPanelAp;
    }

    /**
     * 抽查项面板：标题标签及条件文本标签
     */
    public static FlexPanelAp createFlex(String key, String text, LabelAp titleAp) {
        FlexPanelAp flexPanelAp = createFlexPanel(key);
        // The title goes first, then the text label keyed as key + "_text".
        flexPanelAp.getItems().add(titleAp);
        flexPanelAp.getItems().add(createLabel(key + "_text", text, null));
        return flexPanelAp;
    }

    private static FlexPanelAp createFlexPanel(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId(key);
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }
}
