// Stand-in for the host platform's entry grid: its selected rows.
package kd.bos.form.control;

import kd.bos.stub.Selectable;

public class EntryGrid extends Control implements Selectable {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        select(rows);
    }

    public void selectRows(int row) {
        select(new int[] {row});
    }

    public void select(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        state.put("selectRows", java.util.Arrays.toString(selectRows));
    }
}
