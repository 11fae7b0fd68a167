// Stand-in for the host platform's designer padding of a control (CSS sizes per side).
package kd.bos.metadata.form;

public class Padding extends Margin {
}
