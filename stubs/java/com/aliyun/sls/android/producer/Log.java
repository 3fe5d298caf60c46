/*
 * Stand-in for the Aliyun log producer (com.aliyun.sls.android.producer), which no registry here
 * serves: one log, a set of key/value contents.
 */
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        contents.put(key, value);
    }
}
