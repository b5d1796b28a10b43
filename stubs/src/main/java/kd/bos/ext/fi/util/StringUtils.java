/*
 * Stand-in for the upgrade host's API: the string checks of kd.bos.util.StringUtils.
 */
package kd.bos.ext.fi.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
