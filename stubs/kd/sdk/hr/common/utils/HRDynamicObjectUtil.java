/*
 * Stand-in for the host platform's HRDynamicObjectUtil: reads a property's text as a boolean.
 */
package kd.sdk.hr.common.utils;

public class HRDynamicObjectUtil {
    // true for "true" in any case, false for null and anything else
    public static boolean booleanValueIsTrue(String value) {
        return "true".equalsIgnoreCase(value);
    }
}
