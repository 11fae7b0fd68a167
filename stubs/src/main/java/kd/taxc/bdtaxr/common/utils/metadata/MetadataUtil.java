// Stand-in for the base tax module's metadata helper (second package): the header field list of an
// entity, read from the metadata files.
package kd.taxc.bdtaxr.common.utils.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Metadata;

public class MetadataUtil {
    public static String getAllFieldString(String entity) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.addAll(Metadata.type(entity).getFields().keySet());
        return String.join(",", fields);
    }
}
