// Stand-in for Crashlytics Answers' SearchEvent: attributes are kept in a map.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchEvent {
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }

    @Override
    public String toString() {
        return "SearchEvent " + attributes;
    }
}
