/*
 * Stand-in for the log4x client library's class name helper (not this project's, not available).
 */
package com.ai.aif.log4x.util;

public class ClassUtils {

    /**
     * The class's name with its leading package names cut to their first letter, from the left, until it
     * is no longer than length.
     */
    public static String getAbbreviatedName(Class<?> clz, int length) {
        String[] parts = clz.getName().split("\\.");
        int total = clz.getName().length();
        for (int i = 0; i < parts.length - 1 && total > length; i++) {
            total -= parts[i].length() - 1;
            parts[i] = parts[i].substring(0, 1);
        }
        StringBuilder name = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            name.append('.').append(parts[i]);
        }
        return name.toString();
    }
}
