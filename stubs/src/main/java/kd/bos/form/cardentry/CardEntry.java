// Stand-in for the host platform's card entry: an entry grid shown as cards, with the visibility
// of child controls per card (kept in its state) and selected-row and row-click listeners (runner:
// rowclick CARDS ROW).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new TreeMap<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
        state.put("childVisible", childVisible.toString());
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectCard(int row) {
        select(new int[] {row});
    }

    /** The selected cards changed: the listeners hear it. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    /** A click on a card: it is selected and the row-click listeners hear it. */
    public void rowClick(int row) {
        int[] old = getSelectRows();
        selectCard(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
        List<Integer> oldRows = new ArrayList<>();
        for (int i : old) {
            oldRows.add(i);
        }
        List<Integer> newRows = new ArrayList<>();
        newRows.add(row);
        selectRowsChanged(newRows, oldRows);
    }

    /** The runner's "rowclick CARDS ROW": a click on a card; other commands as an entry grid's. */
    @Override
    public void command(String cmd, List<String> args) {
        if ("rowclick".equals(cmd) && args.size() == 1) {
            rowClick(Integer.parseInt(args.get(0)));
        } else {
            super.command(cmd, args);
        }
    }
}
