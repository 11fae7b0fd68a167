// Stand-in for the host platform's dynamic entity type: the entity name and, from the metadata
// files, its field kinds (reference, multi-basedata, date, decimal...) and its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    /** field name (any case) -> kind: an entity name for a reference, "multi:ENTITY", or date, decimal, long, int, boolean, text. */
    private final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> captions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicObjectType> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private String table;

    public DynamicObjectType(String name) {
        this.name = name;
        this.table = name;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, String> getCaptions() {
        return captions;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public String getFieldKind(String field) {
        return fields.get(field);
    }

    public static boolean isScalarKind(String kind) {
        return kind == null || kind.equals("date") || kind.equals("decimal") || kind.equals("long") || kind.equals("int")
                || kind.equals("boolean") || kind.equals("text") || kind.equals("locale") || kind.startsWith("combo:");
    }

    /** The referenced entity of a reference or multi-basedata field, or null. */
    public String getRefEntity(String field) {
        String kind = fields.get(field);
        if (isScalarKind(kind)) {
            return null;
        }
        return kind.startsWith("multi:") ? kind.substring(6) : kind;
    }

    public boolean isMulti(String field) {
        String kind = fields.get(field);
        return kind != null && kind.startsWith("multi:");
    }

    /** The type of the rows of an entry or of a multi-basedata field. */
    public DynamicObjectType getEntryType(String entry) {
        DynamicObjectType type = entries.get(entry);
        if (type == null && isMulti(entry)) {
            type = new DynamicObjectType(entry);
            type.fields.put("fbasedataid", getRefEntity(entry));
            entries.put(entry, type);
        }
        return type;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        Map<String, String> all = new LinkedHashMap<>(fields);
        for (String key : all.keySet()) {
            if (all.get(key).startsWith("combo:")) {
                // "combo:VALUE=NAME,VALUE=NAME": a combo field with its items
                list.add(new kd.bos.entity.property.ComboProp(key, all.get(key).substring(6)));
                continue;
            }
            list.add(() -> key);
        }
        return list;
    }
}
