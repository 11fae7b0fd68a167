// Stand-in for the host platform's combo field property: its name and its items (value, name),
// read from the metadata kind "combo:VALUE=NAME,VALUE=NAME".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {
    private final String name;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String items) {
        this.name = name;
        for (String item : items.split(",")) {
            String[] pair = item.split("=", 2);
            comboItems.add(new ValueMapItem(pair[0], new LocaleString(pair.length > 1 ? pair[1] : pair[0])));
        }
    }

    public String getName() {
        return name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
