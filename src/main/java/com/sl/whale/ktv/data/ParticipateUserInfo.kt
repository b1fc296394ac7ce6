/*
 * Serializable participant record; Gson maps userId from "user_id" and headFile from "head_file",
 * and name and headFile may be null.
 */
package com.sl.whale.ktv.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ParticipateUserInfo(
        @SerializedName("user_id")
        val userId: String,
        val name: String? = null,
        /**头像地址*/
        @SerializedName("head_file")
        val headFile: String? = null
) : Serializable
