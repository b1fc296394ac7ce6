package com.selvanix.music.uibase.stack.back;

/**
 * A press of the back key, offered to a screen and its fragments before the default handling.
 */
public class BackEvent {
}
