// Stand-in for the host platform's line series of a point-line chart.
package kd.bos.form.chart;

public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name);
    }

    public void setSmooth(boolean smooth) {
        setPropValue("smooth", smooth);
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }
}
