/*
 * Builds and caches a default PIN made of six '1' digits.
 */
package com.ralvalor.uniteauth.utils;

public class PinUtil {

    private static String defPin = null;

    public static String getDefaultPin() {
        // The PIN is built on the first call only; later calls return the cached string.
        if (defPin == null) {
            StringBuilder builder = new StringBuilder();
            // Appending the int 1 six times yields "111111".
            for (int i = 0; i < 6; i++) {
                builder.append(1);
            }
            defPin = builder.toString();
        }
        return defPin;
    }
}
