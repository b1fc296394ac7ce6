package com.sl.whale.user.event;

/**
 * The cache was cleared.
 */
public class CacheClearedEvent {
}
