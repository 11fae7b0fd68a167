// Stand-in for the host platform's pie chart control: a chart of pie series (clicks on a slice
// come through the chart base: runner "chart KEY SLICENAME").
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createSeries(String name) {
        return addSeries(new PieSeries(name));
    }
}
