package com.app.base.util;

import java.util.HashMap;

/**
 * Reads a config string: one key=value a line, split on the first '=', so a value may hold '=' and
 * ';'. Lines starting with '#' and lines without '=' are skipped.
 */
public class Builder {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public Builder(String config) {
        for (String line : config.split("\n")) {
            int i = line.indexOf('=');
            // i > 0 also drops a line that starts with '=', since its key would be empty.
            if (i > 0 && line.charAt(0) != '#') {
                // A repeated key keeps its last value.
                values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }

    /**
     * Null when the key is absent.
     */
    public String getValue(String key) {
        return values.get(key);
    }
}
