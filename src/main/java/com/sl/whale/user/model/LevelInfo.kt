package com.sl.whale.user.model

import java.io.Serializable

/**
 * The user's level: its title and the experience towards the next one.
 */
class LevelInfo : Serializable {
    var title: String = ""
    var isMaxLevel: Boolean = false
    var currentExp: Int = 0
    var totalExp: Int = 0
}
