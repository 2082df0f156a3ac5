package com.seltero.turnos

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File

/**
 * Receives share requests from the panel page through a WebMessageListener, writes the
 * decoded image to a cache file and offers it through the system share sheet.
 */
class ShareHandler(
    private val activity: AppCompatActivity,
    private val panelUrl: () -> String,
) {
    private companion object {
        // Name the bridge is exposed under in the page.
        const val cBridgeName = "SelteroShare"
    }

    private val runner = DownloadRunner(1, 1)
    private val flight = SingleFlight()
    private val store = ShareFileStore(File(activity.cacheDir, "share"))
    private val handler = Handler(Looper.getMainLooper())

    init {
        // Removes files left from an earlier run that are older than ten minutes. A failure here
        // must not stop construction.
        try { store.purgeStale(SharePolicy.cMaxAgeMs) } catch (_: Exception) {}
    }

    /** Registers the bridge for the panel's origin, when the WebView supports it. */
    fun install(eWeb: WebView) {
        // Without an origin rule for the panel URL, the bridge is not registered.
        val vRule = DownloadPolicy.originRule(panelUrl()) ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        try {
            WebViewCompat.addWebMessageListener(
                eWeb, cBridgeName, setOf(vRule)
            ) { _, eMsg, eOrigin, eIsMainFrame, eReply -> onMessage(eMsg, eOrigin, eIsMainFrame, eReply) }
        } catch (_: Exception) {}
    }

    private fun onMessage(
        eMsg: WebMessageCompat,
        eOrigin: Uri,
        eIsMainFrame: Boolean,
        eReply: JavaScriptReplyProxy,
    ) {
        // panelUrl is read again for each message, so the origin is checked against the current
        // panel URL as well as the registration rule.
        if (!SharePolicy.isOriginAllowed(eOrigin.toString(), eIsMainFrame, panelUrl())) return
        when (val vParsed = SharePolicy.parse(eMsg.data)) {
            is SharePolicy.Parsed.Rejected -> vParsed.id?.let { reply(eReply, it, vParsed.code) }
            is SharePolicy.Parsed.Ok -> {
                val vReq = vParsed.request
                // Only one share may be in progress. A second request is answered BUSY instead of
                // waiting.
                if (!flight.tryAcquire()) { reply(eReply, vReq.id, SharePolicy.cBusy); return }
                // The flight is released in finally whatever the outcome. An empty result means
                // launchChooser sends the reply.
                val vExecute: () -> Unit = {
                    val vResult = try {
                        val vBytes = Base64.decode(vReq.base64, Base64.DEFAULT)
                        val vErr = SharePolicy.checkBytes(vBytes)
                        if (vErr != null) vErr
                        else {
                            val vFile = store.write(SharePolicy.fileName(vReq.name), vBytes)
                            activity.runOnUiThread { launchChooser(vFile, vReq.id, eReply) }
                            ""
                        }
                    } catch (_: OutOfMemoryError) { SharePolicy.cTooBig }
                    catch (_: Exception) { SharePolicy.cError }
                    finally { flight.release() }
                    if (vResult.isNotEmpty()) reply(eReply, vReq.id, vResult)
                }
                // This also releases the flight, so a failed task does not leave every later
                // request answered BUSY.
                val vOnFail: (Throwable) -> Unit = { _ -> flight.release(); reply(eReply, vReq.id, SharePolicy.cError) }
                // A task the runner turns away still holds the flight acquired above, so it is
                // released here.
                if (runner.submit(null, vExecute, vOnFail) == DownloadRunner.Result.BUSY) {
                    flight.release(); reply(eReply, vReq.id, SharePolicy.cBusy)
                }
            }
        }
    }

    /** Opens the system share sheet for [eFile] and replies OK, or ERR on failure. */
    private fun launchChooser(eFile: File, eId: String, eReply: JavaScriptReplyProxy) {
        // The request is handled asynchronously and may finish after the activity did;
        // fail instead of launching from a finishing activity.
        if (activity.isFinishing || activity.isDestroyed) {
            // No chooser will read the written file, so it is deleted.
            store.clear(); reply(eReply, eId, SharePolicy.cError); return
        }
        try {
            val vUri = FileProvider.getUriForFile(activity, activity.packageName + ".archivos", eFile)
            val vIntent = Intent(Intent.ACTION_SEND).apply {
                type = SharePolicy.cMime
                putExtra(Intent.EXTRA_STREAM, vUri)
                // Setting the URI as ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION cover it
                // for the chosen app.
                clipData = ClipData.newRawUri(eFile.name, vUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(vIntent, activity.getString(R.string.compartir_titulo)))
            // Removes the shared file once it has aged past the purge window.
            handler.postDelayed({
                try {
                    store.purgeStale(SharePolicy.cMaxAgeMs)
                } catch (_: Exception) {
                }
            }, SharePolicy.cMaxAgeMs + 1000)
            // OK means the share sheet was opened, not that anything was shared.
            reply(eReply, eId, SharePolicy.cOk)
        } catch (_: Exception) {
            store.clear(); reply(eReply, eId, SharePolicy.cError)
        }
    }

    private fun reply(eReply: JavaScriptReplyProxy, eId: String, eCode: String) {
        // Posted on the UI thread; failures to post are ignored.
        activity.runOnUiThread {
            try { eReply.postMessage(SharePolicy.reply(eId, eCode)) } catch (_: Exception) {}
        }
    }
}
