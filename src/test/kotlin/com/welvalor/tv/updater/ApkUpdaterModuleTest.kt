/*
 * Exercises ApkUpdaterModule under Robolectric against a local HTTPS MockWebServer that serves
 * queued redirects, APK bodies and error responses. Each test goes through the download helper,
 * which reduces the promise to one string: the status on resolve, or the code and message on
 * reject. The tests then check the saved file under cache/updates, the started installer intent,
 * the progress events the JavaScript hook saw, or the error code.
 */
package com.welvalor.tv.updater

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    private val server = MockWebServer()
    /**
     * A million bytes cycling through all 256 byte values, so the final comparison checks content
     * and not only length.
     */
    private val apk = ByteArray(1_000_000) { it.toByte() }
    private val updatesDir get() = File(app.cacheDir, "updates")

    @Before
    fun setUp() {
        // The same certificate is presented by the server and trusted as the default for
        // HttpsURLConnection, so the handshake with localhost succeeds without a real CA.
        val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val certificates = HandshakeCertificates.Builder()
            .heldCertificate(localhost)
            .addTrustedCertificate(localhost.certificate)
            .build()
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory())
        server.useHttps(certificates.sslSocketFactory())
        server.start()
        // FileProvider keeps the first test's cacheDir per authority.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() = server.close()

    private fun module() = ApkUpdaterPackage().createNativeModules(context).single() as ApkUpdaterModule

    /**
     * Throttled, the body trickles out at 64 KiB every 200 ms. The 1,000,000 bytes need 16 chunks,
     * about three seconds, which leaves the cancel test time to act mid-download.
     */
    private fun apkResponse(throttled: Boolean = false) = MockResponse.Builder()
        .addHeader("Content-Type", "application/vnd.android.package-archive")
        .body(Buffer().write(apk))
        .apply { if (throttled) throttleBody(64 * 1024, 200, TimeUnit.MILLISECONDS) }
        .build()

    private fun redirect(location: String?) = MockResponse.Builder().code(302)
        .apply { if (location != null) addHeader("Location", location) }
        .build()

    private fun download(
        module: ApkUpdaterModule = module(),
        url: String = server.url("/apk").toString(),
    ): CompletableFuture<String> {
        val result = CompletableFuture<String>()
        module.downloadAndInstall(url, object : Promise {
            override fun resolve(value: Any?) {
                result.complete((value as WritableMap).toHashMap()["status"] as String)
            }

            override fun reject(code: String, message: String?) {
                result.complete("$code $message")
            }

            override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        })
        return result
    }

    /**
     * Waits at most 15 seconds and throws TimeoutException if the promise never settles, so a hung
     * download fails the test instead of blocking it.
     */
    private fun CompletableFuture<String>.await() = get(15, TimeUnit.SECONDS)

    @Test
    fun registersModuleUnderItsName() {
        assertEquals(listOf("ApkUpdater"), ApkUpdaterPackage().createNativeModules(context).map { it.getName() })
    }

    @Test
    fun downloadsFollowingRedirectsEmitsProgressAndStartsInstaller() {
        val events = mutableListOf<Map<String, Any?>>()
        context.javaScript = { _, method, args ->
            if (method == "emit" && args[0] == "apkUpdateProgress") events += (args[1] as WritableMap).toHashMap()
        }
        // Five relative redirects are followed to the APK, while the six-redirect case below fails
        // with TOO_MANY_REDIRECTS, so five is the most accepted.
        repeat(5) { server.enqueue(redirect("/hop$it")) }
        server.enqueue(apkResponse())

        assertEquals("launched", download().await())

        assertArrayEquals(apk, File(updatesDir, "welvalor-update.apk").readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.welvalor.tv.apkupdater.provider/updates/welvalor-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // Byte counts arrive as doubles and progress as an int; the first event reports 0 of 1e6
        // bytes before any data.
        assertEquals(
            mapOf("progress" to 0, "bytesWritten" to 0.0, "totalBytes" to 1e6, "status" to "downloading"),
            events.first(),
        )
        assertEquals(
            mapOf("progress" to 100, "bytesWritten" to 1e6, "totalBytes" to 1e6, "status" to "installing"),
            events.last(),
        )
        // Only the final event switches to installing.
        assertTrue(events.dropLast(1).all { it["status"] == "downloading" })
    }

    @Test
    fun cancelStopsRunningDownloadAndDeletesPartialFile() {
        server.enqueue(apkResponse(throttled = true))
        val updater = module()
        val running = download(updater)
        // Polls every 10 ms until the temporary file shows that writing has begun, or stops early
        // if the download already settled.
        while (!File(updatesDir, "welvalor-update.apk.tmp").exists() && !running.isDone) Thread.sleep(10)

        // A second call on the same module while one is running is rejected at once.
        assertTrue(download(updater).await().startsWith("ALREADY_DOWNLOADING "))
        updater.cancelDownload()

        assertEquals("cancelled", running.await())
        // list() gives null for a missing directory, so the !! also requires that cancelling
        // removes the partial file but keeps the updates folder.
        assertEquals(emptyList<String>(), updatesDir.list()!!.toList())
    }

    @Test
    fun rejectsBadUrlsAndResponses() {
        // Plain http is refused with INVALID_URL, with no response queued for it.
        assertTrue(download(url = "http://localhost/apk").await().startsWith("INVALID_URL "))
        val cases = listOf(
            "HTTP_404" to listOf(MockResponse.Builder().code(404).build()),
            "INVALID_APK_RESPONSE" to listOf(MockResponse.Builder().addHeader("Content-Type", "text/html").body("<html></html>").build()),
            "INVALID_APK_SIZE" to listOf(MockResponse.Builder().body("short").build()),
            "INSECURE_REDIRECT" to listOf(redirect("http://localhost/apk")),
            "REDIRECT_WITHOUT_LOCATION" to listOf(redirect(null)),
            "TOO_MANY_REDIRECTS" to List(6) { redirect("/hop$it") },
        )
        // Cases run in turn on one server, and each download consumes exactly its queued
        // responses, so a leftover response would break the next case.
        for ((message, responses) in cases) {
            responses.forEach(server::enqueue)
            assertEquals("DOWNLOAD_FAILED $message", download().await())
        }
    }

    @Test
    fun rejectsWhenNoInstallerTakesTheApk() {
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the installer intent.
        shadowOf(app).checkActivities(true)
        server.enqueue(apkResponse())

        assertTrue(download().await().startsWith("INSTALLER_UNAVAILABLE "))
    }
}
