// Stand-in for the host platform's binder of a serializer to a domain model type.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType type;

    public DomainModelBinder(DomainModelType type) {
        this.type = type;
    }
}
