/*
 * Stand-in for the upgrade host's API: string checks, which the host's other two StringUtils
 * classes share.
 */
package kd.bos.util;

public class StringUtils {

    protected StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }
}
