// Stand-in for the host platform's designer border of a control (CSS borders per side).
package kd.bos.metadata.form;

public class Border extends Margin {
}
