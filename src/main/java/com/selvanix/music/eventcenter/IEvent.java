package com.selvanix.music.eventcenter;

/**
 * Marks a class as an event posted through the EventCenter.
 */
public interface IEvent {
}
