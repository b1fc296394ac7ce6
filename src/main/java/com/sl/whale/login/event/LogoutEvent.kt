package com.sl.whale.login.event

/**
 * The user logged out.
 */
class LogoutEvent
