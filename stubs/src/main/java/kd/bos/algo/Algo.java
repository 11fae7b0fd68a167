// Stand-in for the host platform's data set engine: builds in-memory data sets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of all inputs in turn, under the first input's row meta. */
    public DataSet createDataSet(Input... inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] row : input.getRows()) {
                rows.add(row.clone());
            }
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
