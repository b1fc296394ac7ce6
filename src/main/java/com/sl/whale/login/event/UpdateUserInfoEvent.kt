package com.sl.whale.login.event

/**
 * The same event as the user package's: one class under both names.
 */
typealias UpdateUserInfoEvent = com.sl.whale.user.event.UpdateUserInfoEvent
