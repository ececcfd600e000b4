/*
 * Stand-in for webMethods Integration Server: the pipeline, names to values.
 */
package com.wm.data;

import java.util.LinkedHashMap;

public class IData extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
