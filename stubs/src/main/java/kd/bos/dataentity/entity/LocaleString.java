// Stand-in for the host platform's multi-language text; only the zh_CN text is kept.
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String get(String locale) {
        return "zh_CN".equals(locale) ? value : null;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
