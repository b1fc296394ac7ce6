package com.youku.kubus;

/**
 * Stand-in for the player event bus SDK: one event, its type (a kubus:// string) and its data.
 */
public class Event {
    public String type;
    public Object data;

    public Event() {
    }

    public Event(String type) {
        this.type = type;
    }
}
