// Stand-in for React Native's ReactApplicationContext: the host (app or example) attaches the JavaScript side.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var javaScript: ((module: String, method: String, args: List<Any?>) -> Unit)? = null

    fun hasActiveReactInstance(): Boolean = javaScript != null

    /**
     * Calls reach only the javaScript hook, not React Native's JavaScript runtime.
     */
    fun <T> getJSModule(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            javaScript?.invoke(type.simpleName, method.name, args.orEmpty().toList())
        },
    )
}
