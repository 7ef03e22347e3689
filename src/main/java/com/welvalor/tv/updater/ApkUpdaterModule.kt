/*
 * Downloads an APK over HTTPS on a background thread and hands it to the system package installer,
 * as a React Native native module. downloadAndInstall checks the URL and takes the single-download
 * lock. A worker thread then opens the connection through openConnectionFollowingRedirects,
 * streams the body to a temporary file in the cache, checks its size, renames it and launches an
 * install intent. Progress goes to JavaScript as apkUpdateProgress events through emitProgress,
 * while the promise settles once with launched, cancelled or an error code. The two atomic flags
 * are the only state shared between the worker thread and the bridge calls.
 */
package com.welvalor.tv.updater

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class ApkUpdaterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Held true from a successful compareAndSet until the worker's finally block, so at most one
     * download runs at a time; it is released even when the worker returns early on cancel.
     */
    private val isDownloading = AtomicBoolean(false)
    /**
     * Set by cancelDownload and polled by the worker before each read; cleared at the start of
     * every new download, so a cancel sent while idle does not affect the next one.
     */
    private val isCancelled = AtomicBoolean(false)

    override fun getName(): String = "ApkUpdater"

    @ReactMethod
    fun downloadAndInstall(urlString: String, promise: Promise) {
        val url = urlString.trim()
        // Only the scheme is checked here; a non-HTTPS hop later on is rejected by the redirect
        // helper.
        if (!url.startsWith("https://")) {
            promise.reject("INVALID_URL", "Download URL must use HTTPS.")
            return
        }

        // compareAndSet makes the check and the claim one atomic step, so two overlapping calls
        // cannot both start a worker.
        if (!isDownloading.compareAndSet(false, true)) {
            promise.reject("ALREADY_DOWNLOADING", "An update download is already in progress.")
            return
        }

        isCancelled.set(false)

        Thread {
            val updatesDir = File(reactContext.cacheDir, "updates")
            val tempFile = File(updatesDir, "welvalor-update.apk.tmp")
            val apkFile = File(updatesDir, "welvalor-update.apk")

            var input: InputStream? = null
            var output: FileOutputStream? = null
            var connection: HttpURLConnection? = null

            try {
                if (!updatesDir.exists()) {
                    updatesDir.mkdirs()
                }

                // Both fixed file names are cleared first, so a leftover file from an earlier run,
                // finished or failed, is never installed.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                connection = openConnectionFollowingRedirects(url, maxRedirects = 5)
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) {
                    throw Exception("HTTP_$status")
                }

                // A null content type becomes an empty string and passes; only responses that
                // declare HTML are refused.
                val contentType = connection.contentType.orEmpty().lowercase(Locale.ROOT)
                if (contentType.contains("text/html")) {
                    throw Exception("INVALID_APK_RESPONSE")
                }

                // contentLengthLong is -1 when the server sends no length, which the progress math
                // below treats as unknown.
                val totalBytes = connection.contentLengthLong
                input = connection.inputStream
                output = FileOutputStream(tempFile)

                val buffer = ByteArray(16 * 1024)
                var downloadedBytes = 0L
                var lastProgress = -1
                var lastEmitAt = 0L
                emitProgress(0, 0, totalBytes, "downloading")

                while (true) {
                    // Checked only between reads, so a read blocked on a stalled server delays the
                    // cancel until data arrives or the 30 s read timeout fires. A cancel resolves
                    // rather than rejects, and the finally block still runs and releases
                    // isDownloading.
                    if (isCancelled.get()) {
                        output.close()
                        input.close()
                        tempFile.delete()
                        val params = Arguments.createMap().apply {
                            putString("status", "cancelled")
                        }
                        promise.resolve(params)
                        return@Thread
                    }

                    val bytesRead = input.read(buffer)
                    if (bytesRead == -1) {
                        break
                    }

                    output.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    val now = System.currentTimeMillis()
                    // Capped at 99 so that 100 is reported only after the file is complete.
                    // Example: 2,600,000 of 5,000,000 bytes gives 260,000,000 / 5,000,000 = 52;
                    // without a known length progress is -1 and is sent as 0.
                    val progress = if (totalBytes > 0L) {
                        ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 99)
                    } else {
                        -1
                    }

                    // Throttle events: emit at most every 150 ms unless progress reached a new even percentage
                    if (now - lastEmitAt >= 150L || progress >= 0 && progress != lastProgress && progress % 2 == 0) {
                        emitProgress(
                            progress = if (progress >= 0) progress else 0,
                            bytesWritten = downloadedBytes,
                            totalBytes = totalBytes,
                            status = "downloading",
                        )
                        lastProgress = progress
                        lastEmitAt = now
                    }
                }

                output.flush()
                output.close()
                input.close()

                // Any body under 1,000,000 bytes is rejected with INVALID_APK_SIZE, which reaches
                // JavaScript through the generic catch as DOWNLOAD_FAILED.
                if (downloadedBytes < 1_000_000L) {
                    tempFile.delete()
                    throw Exception("INVALID_APK_SIZE")
                }

                // renameTo can fail, for instance across file systems, so copying and then
                // deleting the temp file is the fallback.
                if (!tempFile.renameTo(apkFile)) {
                    tempFile.copyTo(apkFile, overwrite = true)
                    tempFile.delete()
                }

                // With an unknown length, the final event reports the downloaded count as the
                // total so the bar can read complete.
                emitProgress(
                    progress = 100,
                    bytesWritten = downloadedBytes,
                    totalBytes = if (totalBytes > 0L) totalBytes else downloadedBytes,
                    status = "installing",
                )

                // getUriForFile resolves this authority only if the app declares a provider with
                // it whose paths cover cache/updates; otherwise it throws
                // IllegalArgumentException, which ends in DOWNLOAD_FAILED.
                val authority = "${reactContext.packageName}.apkupdater.provider"
                val apkUri = FileProvider.getUriForFile(reactContext, authority, apkFile)

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI. NEW_TASK is needed
                    // because the activity is started from an application context, not from an
                    // Activity.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(intent)

                val params = Arguments.createMap().apply {
                    putString("status", "launched")
                }
                // launched only means the installer activity was started; the user can still
                // decline the install.
                promise.resolve(params)
            } catch (error: ActivityNotFoundException) {
                // The specific catches must stay ahead of the Exception catch, which would
                // otherwise take them. Only the temp file is removed here, so an apkFile that was
                // already renamed survives an installer failure.
                tempFile.delete()
                promise.reject(
                    "INSTALLER_UNAVAILABLE",
                    error.message ?: "System package installer unavailable",
                    error,
                )
            } catch (error: SecurityException) {
                tempFile.delete()
                promise.reject(
                    "INSTALL_PERMISSION_DENIED",
                    error.message ?: "Install permission denied",
                    error,
                )
            } catch (error: Exception) {
                tempFile.delete()
                promise.reject(
                    "DOWNLOAD_FAILED",
                    error.message ?: "Failed to download APK",
                    error,
                )
            } finally {
                // The streams may already be closed on the normal and cancel paths. Each close is
                // wrapped so that one failure cannot skip the others or the lock release.
                try {
                    output?.close()
                } catch (_: Exception) {
                }
                try {
                    input?.close()
                } catch (_: Exception) {
                }
                try {
                    connection?.disconnect()
                } catch (_: Exception) {
                }
                isDownloading.set(false)
            }
        }.start()
    }

    @ReactMethod
    fun cancelDownload() {
        isCancelled.set(true)
    }

    // Follows redirects manually so that every hop is required to stay on HTTPS
    private fun openConnectionFollowingRedirects(
        startUrl: String,
        maxRedirects: Int,
    ): HttpURLConnection {
        var currentUrl = startUrl

        // One first request plus up to maxRedirects follow-ups: with 5 it makes at most 6
        // requests, and a sixth redirect ends in TOO_MANY_REDIRECTS.
        repeat(maxRedirects + 1) {
            val url = URL(currentUrl)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Automatic following is off so that each Location can be checked before it is
                // requested.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "WelvalorTV-Updater")
            }

            val status = connection.responseCode
            if (status in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                val location = connection.getHeaderField("Location")
                connection.disconnect()
                if (location.isNullOrBlank()) {
                    throw Exception("REDIRECT_WITHOUT_LOCATION")
                }
                currentUrl = URL(url, location).toString()
                if (!currentUrl.startsWith("https://")) {
                    throw Exception("INSECURE_REDIRECT")
                }
                // Ends this iteration only; the next iteration requests the new URL.
                return@repeat
            }

            // Any status that is not a redirect is returned as it is and left for the caller to
            // judge.
            return connection
        }

        throw Exception("TOO_MANY_REDIRECTS")
    }

    private fun emitProgress(
        progress: Int,
        bytesWritten: Long,
        totalBytes: Long,
        status: String,
    ) {
        // Events are dropped when no React instance is active, so a download keeps running without
        // a JavaScript listener.
        if (!reactContext.hasActiveReactInstance()) {
            return
        }

        val params = Arguments.createMap().apply {
            putInt("progress", progress)
            // Byte counts are sent as doubles because the bridge map has no long type; doubles
            // hold whole numbers exactly up to 2^53.
            putDouble("bytesWritten", bytesWritten.toDouble())
            putDouble("totalBytes", totalBytes.toDouble())
            putString("status", status)
        }

        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("apkUpdateProgress", params)
    }

    /**
     * NativeEventEmitter in JavaScript calls these stubs when it subscribes and unsubscribes. They
     * keep no state because emitProgress sends events whether or not anyone is listening.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
