// Stand-in for React Native's WritableMap.
package com.facebook.react.bridge

/**
 * Concrete HashMap-backed class, unlike React Native's WritableMap interface.
 */
class WritableMap {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
