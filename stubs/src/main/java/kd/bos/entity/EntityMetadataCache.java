// Stand-in for the host platform's metadata cache: entity types from the metadata files.
package kd.bos.entity;

import kd.bos.stub.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
