/*
 * Mutable condition pairing an element with a contrast value, which in turn wraps another element.
 * Every field starts as null and is filled through setters, with no checks.
 */
package kd.taxc.tctrc.common.entity;

/**
 * 要素核对项的一个条件（json_tag中的一项）：要素及其对比值
 */
public class FilterElement {
    private EleValue element;
    private ContrastValue contrastValue;

    public EleValue getElement() {
        return element;
    }

    public void setElement(EleValue element) {
        this.element = element;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    /**
     * 要素：id与显示值
     */
    public static class EleValue {
        private String id;
        private String value;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 对比值：对比的要素
     */
    public static class ContrastValue {
        /**
         * Holds only an element, so a comparison here is always element against element.
         */
        private EleValue element;

        public EleValue getElement() {
            return element;
        }

        public void setElement(EleValue element) {
            this.element = element;
        }
    }
}
