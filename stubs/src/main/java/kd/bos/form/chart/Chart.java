// Stand-in for the host platform's chart control (base of the point-line, bar, histogram and pie
// charts): it keeps its title, axes, series and options so they can be printed, and a user's click
// on a point reaches its click listeners as a ChartClickEvent (runner: chart KEY NAME [SERIES]).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.stub.Commandable;

public class Chart extends Control implements Commandable {
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final List<Series> series = new ArrayList<>();
    protected final Map<String, Object> options = new LinkedHashMap<>();

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
        state.clear();
    }

    public void clearGraphic() {
        options.remove("graphic");
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        return addSeries(new LineSeries(name));
    }

    protected <T extends Series> T addSeries(T s) {
        series.add(s);
        return s;
    }

    public List<Series> getSeries() {
        return series;
    }

    public void setName(LocaleString name) {
        options.put("title", name == null ? null : name.getLocaleValue());
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        options.put("titleAlign", x + " " + y);
    }

    public void setMargin(Position position, String value) {
        options.put("margin." + position, value);
    }

    public void setShowTooltip(boolean show) {
        options.put("tooltip", show);
    }

    public void addTooltip(String key, Object value) {
        options.put("tooltip." + key, value);
    }

    public void setShowLegend(boolean show) {
        options.put("legend", show);
    }

    public void setLegendVertical(boolean vertical) {
        options.put("legend.vertical", vertical);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        options.put("legend.align", x + " " + y);
    }

    public void setLegendPropValue(String key, Object value) {
        options.put("legend." + key, value);
    }

    public void addProperty(String key, Object value) {
        options.put(key, value);
    }

    /** Sends what was set to the client: the printable state is the title, the axes and the series. */
    public void refresh() {
        state.clear();
        if (options.get("title") != null) {
            state.put("title", options.get("title"));
        }
        for (Axis a : xAxes) {
            state.put("x", a.getCategorys() != null ? a.getCategorys() : a.getName() + "(" + a.getType() + ")");
        }
        for (Axis a : yAxes) {
            state.put("y", a.getCategorys() != null ? a.getCategorys() : a.getName() + "(" + a.getType() + ")");
        }
        for (Series s : series) {
            state.put("series " + s.getName(), s.getValues().get("data"));
        }
    }

    /** The runner's "chart KEY NAME [SERIES]": a click on the point NAME of a series. */
    public void command(String cmd, List<String> args) {
        if (!"chart".equals(cmd) || args.isEmpty()) {
            throw new IllegalArgumentException("usage: chart KEY NAME [SERIES]");
        }
        ChartClickEvent evt = new ChartClickEvent(this, args.get(0), args.size() > 1 ? args.get(1) : null);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click((EventObject) evt);
        }
    }
}
