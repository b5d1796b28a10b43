/*
 * Stand-in for the upgrade host's API: simplified to traditional Chinese, handed on to opencc4j.
 */
package kd.bos.lang;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public final class STConverter {

    private STConverter() {
    }

    public static String sc2tc(String text) {
        return text == null ? null : ZhConverterUtil.toTraditional(text);
    }
}
