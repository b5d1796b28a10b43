/*
 * Loads the income statement's preset total-row formulas from a properties resource on the
 * classpath, reading it again on each call. Each key becomes a report item id and each value
 * becomes its list of rules.
 */
package kd.fi.gl.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ManageItemUtils {

    private static final String INCOME_PRESET_FILE = "/income-preset-expressions.properties";

    private ManageItemUtils() {
    }

    /**
     * The preset formulas of the income statement's total rows, keyed by report item id; each rule
     * is "reportItemId,sign", with sign + or -.
     */
    public static Map<Long, List<String>> getIncomePresetExpressions() {
        Properties presets = new Properties();
        try (InputStream in = ManageItemUtils.class.getResourceAsStream(INCOME_PRESET_FILE)) {
            presets.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<Long, List<String>> expressions = new HashMap<>();
        for (String itemId : presets.stringPropertyNames()) {
            // Keys and whole values are trimmed, but single rules are not: a value "3,+;4,-" gives
            // ["3,+", "4,-"], and a key that is not a number throws NumberFormatException.
            expressions.put(Long.valueOf(itemId.trim()), Arrays.asList(presets.getProperty(itemId).trim().split(";")));
        }
        return expressions;
    }
}
