/*
 * Stand-in for webMethods Integration Server: its settings, here the JVM's system properties.
 */
package com.wm.util;

public class Config {

    public static String getProperty(String defaultValue, String key) {
        return System.getProperty(key, defaultValue);
    }
}
