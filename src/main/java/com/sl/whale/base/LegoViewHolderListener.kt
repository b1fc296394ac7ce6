/*
 * Callback that receives a tracking event's name, properties and an optional data object.
 */
package com.sl.whale.base

interface LegoViewHolderListener {
    fun onTrack(eventName: String, properties: Map<Any, Any>, data: Any?)
}
