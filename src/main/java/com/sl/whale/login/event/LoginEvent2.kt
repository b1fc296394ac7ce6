package com.sl.whale.login.event

/**
 * A login finished elsewhere; screens waiting on it close.
 */
class LoginEvent2
