/*
 * Stand-in for the upgrade host's API: the host looks texts up by resource id and language; the
 * stand-in gives the text as written, formatted with String.format only when args are given.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
