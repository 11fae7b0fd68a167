/*
 * Returns the same shared ElementSqlService instance for every call, whatever isChild flag and
 * table name are passed.
 */
package kd.taxc.tctrc.common.element.factory;

/**
 * 取数服务工厂：按取数表给出取数服务。所有取数表都按取数表配置（tctb_custom_datasource）的字段取数，
 * 所以各表共用同一个服务。
 */
public class ElementSqlServiceFactory {

    private static final ElementSqlService SERVICE = new ElementSqlService();

    public static ElementSqlService factory(boolean isChild, String tableName) {
        return SERVICE;
    }
}
