// Stand-in for the host platform's vertical alignment of chart titles and legends.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
