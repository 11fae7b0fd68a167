// Stand-in for the host platform's iframe control: keeps the page address it shows.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        state.put("src", src);
    }
}
