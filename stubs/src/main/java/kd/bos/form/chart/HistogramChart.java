// Stand-in for the host platform's histogram chart control: a chart of bar series.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public BarSeries createSeries(String name) {
        return addSeries(new BarSeries(name));
    }
}
