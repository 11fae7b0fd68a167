// Stand-in for the host platform's bar series (of bar and histogram charts): its stack and bar width
// besides the series options.
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name);
    }

    public void setStack(String stack) {
        setPropValue("stack", stack);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }
}
