// Stand-in for the host platform's chart series label: where it sits and whether it shows.
package kd.bos.form.chart;

public class Label {
    private Position position;
    private boolean show = true;

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
