// Stand-in for Crashlytics Answers' CustomEvent: an event with an app-chosen name.
package com.crashlytics.android.answers;

public class CustomEvent {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return "CustomEvent " + eventName;
    }
}
