package com.youku.playerservice.util;

import java.util.UUID;

/**
 * The id of this process's play session, sent with each play event.
 */
public class SessionUnitil {
    public static String playEvent_session = UUID.randomUUID().toString();
}
