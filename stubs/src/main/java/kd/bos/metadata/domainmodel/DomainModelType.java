// Stand-in for the host platform's designer domain model type (which kind of form model a
// serializer binds to).
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean load) {
        return new DomainModelType(name);
    }
}
