// Stand-in for the host platform's ORM helper: the entity type of a plain Java class (for the
// serializer).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class OrmUtils {
    /** The entity type of a Java class: its name and the class. */
    public static class ClassEntityType implements IDataEntityType {
        private final Class<?> javaType;

        ClassEntityType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public String getName() {
            return javaType.getSimpleName();
        }

        /**
         * Always empty in this stub; the host lists the class's properties.
         */
        public DataEntityPropertyCollection getProperties() {
            return new DataEntityPropertyCollection();
        }

        public Class<?> getJavaType() {
            return javaType;
        }
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new ClassEntityType(type);
    }
}
