package com.sl.whale.login.event

/**
 * The user's head image or name changed.
 */
class ProfileUpdateEvent
