package com.sl.whale.user.event;

/**
 * The user status (login, visitor, level) changed.
 */
public class UserStatusChangedEvent {
}
