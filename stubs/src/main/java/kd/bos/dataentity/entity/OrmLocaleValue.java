// Stand-in for the host platform's multi-language field value: one language only.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }

    /** The text of one language (the stand-in keeps one). */
    public String get(String lang) {
        return getLocaleValue();
    }
}
