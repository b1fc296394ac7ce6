/*
 * Holds the current environment code as a process-wide singleton, saves it in the background, and
 * maps it to an environment switch and a display name. The field starts as "2" and changes only
 * through setCode. getSavedCode reads the stored value without updating the field.
 */
package com.sl.whale.util

import com.sl.whale.env.EnvManager
import com.sl.whale.user.util.WhaleSharePreference
import com.selvanix.flow.async.Async

class AppEnvironmentManager private constructor(){
    companion object {
        val instance: AppEnvironmentManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AppEnvironmentManager() }

        @JvmName("instanceOf")
        fun getInstance(): AppEnvironmentManager = instance

        fun getInstanceLazy(): AppEnvironmentManager = instance
    }

    private var code: String = "2"
    fun getCode():String{ return code }

    fun setCode(value:String){
        code=value
        saveCodeAsync(value)
        // Only "1" and "2" switch EnvManager; "0" or any other value is stored and named but
        // switches nothing.
        when (value) {
            "1" -> EnvManager.instance.setEnv(1)
            "2" -> EnvManager.instance.setEnv(2)
        }
    }

    fun saveCodeAsync(value:String){ Async.execute(Runnable { WhaleSharePreference.instance.putStringForWhale("code", value) }) }

    fun getSavedCode():String{ return WhaleSharePreference.instance.getStringForWhale("code","2") }

    fun getEnvironmentName():String{
        return when (getCode()) {
            "0" -> "临时环境"
            "1" -> "预发环境"
            "2" -> "线上环境"
            else -> "未知环境"
        }
    }

}
