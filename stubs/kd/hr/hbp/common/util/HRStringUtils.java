/*
 * Stand-in for the host platform's HRStringUtils: null-safe string checks.
 */
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
