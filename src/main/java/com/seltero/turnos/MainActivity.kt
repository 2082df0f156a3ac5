/*
 * Hosts the panel in a single WebView and routes whatever the page asks for outside it.
 * Same-origin navigation stays in the view, other links go to another app only when ExternalLink
 * allows their scheme, and file inputs go through the system picker. Downloads and sharing go
 * through the two handlers, which are installed again on each new view. A lost renderer destroys
 * the view and buildWeb makes a fresh one until crashLimiter refuses, after which a dialog waits
 * for the user. Only on a fresh start, a background thread looks for a newer build and offers it
 * on the UI thread.
 */
package com.seltero.turnos

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Única pantalla: la WebView del panel, con descargas ([DownloadHandler]), compartir
 * ([ShareHandler]), subida de archivos, links afuera, autoactualización y reintento cuando se cae
 * el renderer.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Both handlers are created once in onCreate and outlive every WebView; buildWeb installs them
     * on each new view.
     */
    private lateinit var downloads: DownloadHandler
    private lateinit var shares: ShareHandler

    /** Hasta 3 caídas del renderer por minuto se reintentan solas. */
    private val crashLimiter = CrashLimiter(3, 60_000L)

    /** Callback del `<input type=file>` que espera al picker. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered while the Activity is being constructed, as the result API requires. A
     * multi-select result arrives in clipData, which wins over the single data URI: two picked
     * files give a 2-element array, and one file without clipData gives a 1-element array.
     */
    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Cancelar (o volver sin datos) le devuelve null a la página.
        val uris = if (result.resultCode != RESULT_OK || data == null) null
        else data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
            ?: data.data?.let { arrayOf(it) }
        // The page's callback gets exactly one answer. Clearing the field keeps onShowFileChooser
        // from answering it a second time with null.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    override fun onCreate(eState: Bundle?) {
        super.onCreate(eState)
        // DownloadHandler registra su launcher: tiene que crearse antes de que la Activity arranque.
        downloads = DownloadHandler(this) { BuildConfig.PANEL_URL }
        shares = ShareHandler(this) { BuildConfig.PANEL_URL }
        // Must follow the handler creation, because buildWeb calls install on both.
        buildWeb()
        // A recreation with saved state, such as after rotation, skips the check so the update
        // offer is not repeated.
        if (eState == null) checkUpdate()
    }

    /** Arma una WebView nueva con los clientes y los dos handlers, y carga el panel. */
    private fun buildWeb() {
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PanelClient()
            webChromeClient = PanelChrome()
        }
        // The crash path throws the old view away, so every new WebView needs the handlers
        // installed again before use.
        downloads.install(web)
        shares.install(web)
        setContentView(web)
        // The URL is loaded last, so the first page load already runs with both handlers in place.
        web.loadUrl(BuildConfig.PANEL_URL)
    }

    private inner class PanelClient : WebViewClient() {
        // Mismo origen: sigue en la WebView. Scheme permitido: otra app. El resto no se abre.
        override fun shouldOverrideUrlLoading(eView: WebView, eRequest: WebResourceRequest): Boolean {
            val vUrl = eRequest.url
            if (PanelOrigin.isSame(vUrl.toString(), BuildConfig.PANEL_URL)) return false
            // A mailto: link or an https link to another host goes to another app. javascript: and
            // file: URLs pass neither check and are dropped.
            if (ExternalLink.isAllowed(vUrl.scheme)) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, vUrl))
                } catch (_: ActivityNotFoundException) {
                }
            }
            // Both leaving branches return true, so the WebView never navigates off the panel,
            // even when no app can handle the link.
            return true
        }

        override fun onRenderProcessGone(eView: WebView, eDetail: RenderProcessGoneDetail): Boolean {
            (eView.parent as? ViewGroup)?.removeView(eView)
            // A WebView whose renderer died cannot be reused, so it is detached and destroyed
            // before a replacement is decided.
            eView.destroy()
            // elapsedRealtime is monotonic, so wall-clock changes do not move the window. With 3
            // retries per 60 s, the fourth crash inside the window gets false.
            if (crashLimiter.registerAndAllowRetry(SystemClock.elapsedRealtime())) {
                buildWeb()
            } else {
                // The dialog cannot be cancelled because the content is now empty. Only the retry
                // button brings a panel back.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.error_titulo)
                    .setMessage(R.string.error_detalle)
                    .setCancelable(false)
                    .setPositiveButton(R.string.error_reintentar) { _, _ ->
                        crashLimiter.reset()
                        // The reset just above gives the rebuilt view the full allowance of
                        // automatic retries again.
                        buildWeb()
                    }
                    .show()
            }
            // true tells WebView the loss was handled; returning false would let the system kill
            // the app.
            return true
        }
    }

    private inner class PanelChrome : WebChromeClient() {
        override fun onShowFileChooser(
            eView: WebView,
            eCallback: ValueCallback<Array<Uri>>,
            eParams: FileChooserParams
        ): Boolean {
            // An earlier input still waiting is answered with null before being replaced, so no
            // callback is left unanswered.
            fileCallback?.onReceiveValue(null)
            fileCallback = eCallback
            val vAccept = FileAccept.resolve(eParams.acceptTypes)
            val vIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = vAccept.type
                // Extra types are added only when the accept list maps to more than one family; a
                // single type goes straight into type.
                if (vAccept.extraTypes.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, vAccept.extraTypes.toTypedArray())
                }
                if (eParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            // false, with the field already cleared, tells WebView that no answer will come. true
            // means fileLauncher will answer.
            return try {
                fileLauncher.launch(vIntent)
                true
            } catch (_: ActivityNotFoundException) {
                fileCallback = null
                false
            }
        }
    }

    // ---------------------------------------------------------------
    // Autoactualización
    // ---------------------------------------------------------------

    /** Busca en segundo plano una versión nueva; sin red o sin versión nueva no muestra nada. */
    private fun checkUpdate() {
        Thread {
            // A null result means nothing newer was found or the fetch failed, and the thread ends
            // without touching the UI.
            val vNew = Updater.fetchNewer(BuildConfig.PANEL_URL, BuildConfig.VERSION_CODE) ?: return@Thread
            // The Activity may have closed while the network call ran; the check keeps the dialog
            // off a finished window.
            runOnUiThread { if (!isFinishing && !isDestroyed) offerUpdate(vNew) }
        }.start()
    }

    private fun offerUpdate(ePublished: UpdateManifest.Published) {
        AlertDialog.Builder(this)
            .setTitle(R.string.actualizar_titulo)
            .setMessage(getString(R.string.actualizar_mensaje, ePublished.versionName))
            .setPositiveButton(R.string.actualizar_instalar) { _, _ ->
                Thread {
                    // The download runs on its own thread. A null result, which the tests show for
                    // a wrong size, hash or signer, silently ends the install.
                    val vApk = Updater.download(this, ePublished) ?: return@Thread
                    // Same guard as in checkUpdate, because the download can outlast the Activity.
                    runOnUiThread { if (!isFinishing && !isDestroyed) Updater.offerInstall(this, vApk) }
                }.start()
            }
            .setNegativeButton(R.string.actualizar_despues, null)
            .show()
    }
}
