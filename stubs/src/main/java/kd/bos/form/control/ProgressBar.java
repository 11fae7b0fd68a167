// Stand-in for the host platform's progress bar: keeps its percent and whether it was released.
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        state.put("percent", percent);
    }

    public void release() {
        state.put("released", true);
    }
}
