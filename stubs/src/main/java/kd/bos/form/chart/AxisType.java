// Stand-in for the host platform's chart axis types.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
