package com.sl.whale.login.event

/**
 * A user logged in.
 */
class LoginEvent
