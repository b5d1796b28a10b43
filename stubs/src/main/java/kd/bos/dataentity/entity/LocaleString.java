/*
 * Stand-in for the upgrade host's API: a multilingual text, its values by locale id. The default
 * locale is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.TreeMap;

public class LocaleString extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }
}
