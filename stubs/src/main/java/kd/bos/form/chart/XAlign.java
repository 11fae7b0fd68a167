// Stand-in for the host platform's horizontal alignment of chart titles and legends.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
