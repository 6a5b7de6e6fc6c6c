package com.dorbefen.tslocationmanager;

/**
 * Hands back the library's hidden strings as they are given. It decodes nothing: every hidden
 * string is "" at run time.
 */
public class Application {
    /**
     * All three methods return their argument unchanged.
     */
    public static String yuCjounw(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    public static String decryptString(String value) {
        return value;
    }
}
