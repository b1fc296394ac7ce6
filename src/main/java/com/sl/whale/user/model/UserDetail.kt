package com.sl.whale.user.model

/**
 * The same user-info answer, read where the detail of a user is wanted.
 */
class UserDetail : UserHomePO()
