package com.bradabex.ttb.codebase;

import java.util.Map;

/**
 * Notified with a filter key and the current filter map when a table filter changes.
 */
public interface TableFilterListener {
    public void onTableFilterChanged(String key, Map<String, Object> filters);
}
