// Stand-in for the host platform's entity type helper: the filter columns of an entity (as a filter
// grid takes them) from the metadata's field kinds: each header and entry field (a base data field
// as its ".number" and ".name"), its caption, type, entry, entity and compare types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.CompareTypeDto;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, null, type.getName());
        for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
            addColumns(columns, entry.getValue(), entry.getKey(), type.getName());
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String entry, String entity) {
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            String key = field.getKey();
            String caption = type.getCaptions().getOrDefault(key, key);
            String ref = type.getRefEntity(key);
            if (type.isMulti(key)) {
                continue;
            }
            if (ref != null) {
                columns.add(column(key + ".number", caption + ".编码", "basedata", entry, entity, ref, "=", "!=", "in"));
                columns.add(column(key + ".name", caption + ".名称", "basedata", entry, entity, ref, "=", "!=", "like"));
            } else if (Arrays.asList("decimal", "long", "int", "date").contains(field.getValue())) {
                columns.add(column(key, caption, "date".equals(field.getValue()) ? "date" : "decimal", entry, entity, null,
                        "=", "!=", ">", ">=", "<", "<="));
            } else {
                columns.add(column(key, caption, "text", entry, entity, null, "=", "!=", "like"));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type, String entry, String entity,
            String ref, String... operators) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("type", type);
        column.put("entryEntity", entry);
        column.put("entityId", entity);
        if (ref != null) {
            column.put("refEntityId", ref);
        }
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (String op : operators) {
            compareTypes.add(CompareTypeDto.of(op));
        }
        column.put("compareTypes", compareTypes);
        return column;
    }
}
