package com.selvanix.music.eventcenter;

public class EventBusHolder {
    public static EventCenter getInstance() {
        return EventCenter.getInstance();
    }

    public static EventCenter get() {
        return getInstance();
    }

    public static EventCenter getBus() {
        return getInstance();
    }

    public static EventCenter getEventBus() {
        return getInstance();
    }

    public static EventCenter getEventCenter() {
        return getInstance();
    }
}
