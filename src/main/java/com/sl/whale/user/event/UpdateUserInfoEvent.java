package com.sl.whale.user.event;

/**
 * The user's profile changed; screens showing it reload.
 */
public class UpdateUserInfoEvent {
}
