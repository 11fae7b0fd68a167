// Stand-in for the host platform's main entity type: the header type with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (Map.Entry<String, DynamicObjectType> e : getEntries().entrySet()) {
            if (e.getValue() instanceof EntityType) {
                all.put(e.getKey(), (EntityType) e.getValue());
            }
        }
        return all;
    }
}
