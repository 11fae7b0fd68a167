// Stand-in for the host platform's data set input.
package kd.bos.algo;

public interface Input {
    RowMeta getRowMeta();

    Iterable<Object[]> getRows();
}
