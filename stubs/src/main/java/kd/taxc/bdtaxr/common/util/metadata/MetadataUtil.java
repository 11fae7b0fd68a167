// Stand-in for the base tax module's metadata helper: the field list of an entity, read from the
// metadata files, header fields and then entry fields as "entry.field".
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Metadata;

public class MetadataUtil {
    public static String getAllSubFieldString(String entity) {
        DynamicObjectType type = Metadata.type(entity);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(type.getFields().keySet());
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            fields.add(entry.getKey() + ".id");
            for (String field : entry.getValue().getFields().keySet()) {
                fields.add(entry.getKey() + "." + field);
            }
        }
        return String.join(",", fields);
    }
}
