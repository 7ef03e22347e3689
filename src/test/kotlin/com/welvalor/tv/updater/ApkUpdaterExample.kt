/*
 * Runs one real download under Robolectric. The URL comes from the url system property, and every
 * call the module makes into JavaScript is printed. The thread then blocks until the promise
 * settles either way, and finally prints the installer intent that was started, if any.
 */
package com.welvalor.tv.updater

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val context = ReactApplicationContext(app)
        context.javaScript = { _, _, args -> println("${args[0]} ${(args[1] as WritableMap).toHashMap()}") }
        // single throws unless exactly one module is named ApkUpdater.
        val updater = ApkUpdaterPackage().createNativeModules(context).single { it.getName() == "ApkUpdater" }
        val done = CountDownLatch(1)
        (updater as ApkUpdaterModule).downloadAndInstall(System.getProperty("url"), object : Promise {
            override fun resolve(value: Any?) {
                println("resolved ${(value as WritableMap).toHashMap()}")
                done.countDown()
            }

            override fun reject(code: String, message: String?) {
                println("rejected $code $message")
                done.countDown()
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        })
        done.await()
        // nextStartedActivity is null when nothing was started, so this prints null.
        println("installer intent: ${shadowOf(app).nextStartedActivity?.let { "$it data=${it.data}" }}")
    }
}
