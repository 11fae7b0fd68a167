// Stand-in for the host platform's bar chart control: a chart of bar series.
package kd.bos.form.chart;

public class BarChart extends Chart {
    public BarSeries createBarSeries(String name) {
        return addSeries(new BarSeries(name));
    }
}
