// Part of the host platform stand-in: a control whose rows the runner's "select" command picks.
package kd.bos.stub;

public interface Selectable {
    void select(int[] rows);
}
