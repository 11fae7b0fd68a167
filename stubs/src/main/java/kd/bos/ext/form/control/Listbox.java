// Stand-in for the host platform's list box: its items and active item, kept in the control's
// state, and the runner command "listbox KEY ITEMID" as a user's click on an item.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.stub.Commandable;

public class Listbox extends Control implements Commandable {
    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        if (!listboxClickListeners.contains(listener)) {
            listboxClickListeners.add(listener);
        }
    }

    /** Sets the items shown (the list replaces the former one). */
    public void addItems(List<ListboxItem> list) {
        items.clear();
        items.addAll(list);
        state.put("items", items.toString());
    }

    public void activeItem(String itemId) {
        state.put("active", itemId);
    }

    /** A click on an item (by the user or by a plug-in): the listeners get it. */
    public void listboxClick(String itemId) {
        ListboxEvent evt = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listboxClickListeners)) {
            l.listboxClick(evt);
        }
    }

    public void command(String cmd, List<String> args) {
        activeItem(args.get(0));
        listboxClick(args.get(0));
    }
}
