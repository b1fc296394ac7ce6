/*
 * Deserializes ChorusInfo leniently, returning a default ChorusInfo when the JSON text is empty or
 * parsing throws.
 */
package com.sl.whale.ktv.data

import android.support.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

@Keep
class NullChorusInfoAdapter : JsonDeserializer<ChorusInfo> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ChorusInfo {
        var chorusInfo: ChorusInfo
        try {
            if ("$json".isNotEmpty()) {
                // A fresh Gson lacks this adapter, so parsing here does not call back into
                // deserialize.
                chorusInfo = Gson().fromJson<ChorusInfo>(json, ChorusInfo::class.java)
            } else {
                chorusInfo = ChorusInfo()
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON, is swallowed here.
            chorusInfo = ChorusInfo()
        }
        return chorusInfo
    }

}
