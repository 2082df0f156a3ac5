package com.seltero.turnos

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Maneja las descargas del panel, con dos rutas:
 *
 *  - HTTP/HTTPS: [WebView.setDownloadListener] → la baja un hilo de fondo con
 *    `HttpURLConnection`, con las cookies que tiene `CookieManager`.
 *  - blob:: con `addWebMessageListener` + `DOCUMENT_START_SCRIPT` el panel recibe
 *    un puente que lee el blob con `FileReader` y lo manda por postMessage
 *    como un único String `mime\nnombre\nbase64` (hasta 8 MB).
 *    Si el dispositivo no lo soporta se avisa y listo.
 *
 * En API 29+ se guarda directo en Downloads; antes, el archivo espera en
 * [PendingFileStore] hasta que el usuario elige destino.
 *
 * Forma, tamaño y mime se validan con [DownloadPolicy].
 * Ante cualquier duda forma/tamaño/mime, descarta.
 */
class DownloadHandler(
    private val activity: AppCompatActivity,
    private val panelUrl: () -> String
) {
    /** Hilo de fondo de las descargas. */
    private val runner = DownloadRunner()

    /** Un solo mensaje del puente en proceso a la vez (cada uno decodifica hasta 8 MB). */
    private val bridgeFlight = SingleFlight()

    /** Cooldown de taps por blob. */
    private val tapGuard = TapGuard()

    /** Buzón del único archivo en espera del picker. */
    private val pendingStore = PendingFileStore(File(activity.cacheDir, "descargas-pendientes"))

    /**
     * Null until install runs. Before that, requestBlob rejects every blob download.
     */
    private var web: WebView? = null

    /** El puente `__vxSend` quedó instalado en el documento. */
    private var bridgeReady = false

    private val pickLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val uri = result.data?.data
            if (uri != null && result.resultCode == Activity.RESULT_OK) {
                val outcome = runner.submit(eKey = null, eTask = {
                    val pending = pendingStore.take()
                    if (pending == null) {
                        fail()
                    } else {
                        // A null stream becomes an IOException, which onTaskError reports.
                        activity.contentResolver.openOutputStream(uri)
                            ?.use { it.write(pending.bytes) }
                            ?: throw IOException("sin salida")
                        toast(
                            activity.getString(
                                R.string.descarga_guardada_elegido, pending.name
                            )
                        )
                    }
                }, eOnError = ::onTaskError)
                // Hilo ocupado: aviso explícito.
                if (outcome == DownloadRunner.Result.BUSY) failBusy()
            } else {
                // Canceló el picker: se tira el archivo en espera.
                pendingStore.clear()
            }
        }

    /** Archivos en espera que quedaron de un proceso anterior. */
    init {
        try {
            // Removes files older than cPendingMaxAgeMs (600,000 ms = 10 minutes). A failure here
            // must not stop the handler from being built.
            pendingStore.purgeStale(cPendingMaxAgeMs)
        } catch (e: Exception) {
        }
    }

    // ---------------------------------------------------------------
    // Instalación sobre la WebView del panel
    // ---------------------------------------------------------------

    /**
     * Engancha el orquestador a la [eWeb]: el [WebView.setDownloadListener]
     * para URLs http/https y, si el dispositivo lo soporta, el puente
     * `WebMessageListener` junto con el script en el inicio de cada documento
     * del panel.
     */
    fun install(eWeb: WebView) {
        web = eWeb
        eWeb.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            onDownloadStart(url, userAgent, contentDisposition, mimetype)
        }
        // Reset before installing. If originRule gives null or either call throws, bridgeReady
        // stays false and blob downloads are rejected.
        bridgeReady = false
        // Puente blob: solo si el dispositivo lo soporta, acotado al origen del
        // panel y con el script instalado al inicio de cada documento. Sin eso
        // no hay camino seguro y una descarga blob se rechaza en vez de hacerse.
        val origin = DownloadPolicy.originRule(panelUrl()) ?: return
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            try {
                WebViewCompat.addWebMessageListener(
                    eWeb, cBridgeName, setOf(origin)
                ) { _, message, sourceOrigin, isMainFrame, _ ->
                    onBridgeMessage(message, sourceOrigin, isMainFrame)
                }
                WebViewCompat.addDocumentStartJavaScript(
                    eWeb, cBridgeScript, setOf(origin)
                )
                // Set only after both the listener and the document-start script were added.
                bridgeReady = true
            } catch (e: Exception) {
                bridgeReady = false
            }
        }
    }

    // ---------------------------------------------------------------
    // setDownloadListener
    // ---------------------------------------------------------------

    private fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?
    ) {
        when (DownloadPolicy.classify(url, panelUrl())) {
            DownloadPolicy.Source.HTTP -> {
                val outcome = runner.submit(url!!, {
                    downloadHttp(url, userAgent, contentDisposition)
                }, eOnError = ::onTaskError)
                if (outcome == DownloadRunner.Result.BUSY) failBusy()
            }
            // blob: se le pide al documento por el puente.
            DownloadPolicy.Source.BLOB -> requestBlob(url!!, mimetype)
            // Origen o esquema no permitido: se avisa.
            DownloadPolicy.Source.REJECTED -> fail(R.string.descarga_no_permitida)
        }
    }

    // ---------------------------------------------------------------
    // blob: vía puente WebMessageListener
    // ---------------------------------------------------------------

    /** Pide al documento que mande el blob por el puente. */
    private fun requestBlob(blobUrl: String, mimetype: String?) {
        val webView = web
        if (webView == null || !bridgeReady) {
            fail(R.string.descarga_sin_soporte)
            return
        }
        // Si hay varios taps juntos (mismo blob) solo se atiende uno.
        if (!tapGuard.accept(blobUrl, System.currentTimeMillis())) return
        // JSONObject.quote turns url and mime into quoted, escaped JS string literals. The
        // __vxSend guard makes the call do nothing in a document where the script is absent.
        val script = "window.__vxSend && window.__vxSend(" +
                JSONObject.quote(blobUrl) + ", " +
                JSONObject.quote(mimetype.orEmpty()) + ")"
        webView.evaluateJavascript(script, null)
    }

    /**
     * Llega por el postMessage del puente: un único String
     * `mime\ndownloadName\nbase64`, o un centinela de error. Se parsea,
     * decodifica y guarda en [runner], con un solo mensaje en vuelo vía
     * [bridgeFlight].
     */
    private fun onBridgeMessage(message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean) {
        // The listener is already limited to the origin. This also drops sub-frame messages and
        // checks against the current panelUrl().
        if (!isMainFrame || !PanelOrigin.isSame(sourceOrigin.toString(), panelUrl())) return
        val body = message.data
        // Centinela del puente: el blob pesaba demasiado y no se llegó a leer.
        if (DownloadPolicy.isTooBigSignal(body)) {
            fail(R.string.descarga_muy_grande)
            return
        }
        // Checked on the raw string before taking the slot and before any decoding, so an
        // oversized message costs no background work.
        if (body == null || !DownloadPolicy.fitsBridge(body.length)) {
            // Un mensaje largo que no entra es por tamaño; uno corto, un error.
            fail(if (body != null && body.length > 16)
                R.string.descarga_muy_grande else R.string.descarga_error)
            return
        }
        // Un solo mensaje del puente en proceso a la vez.
        if (!bridgeFlight.tryAcquire()) {
            failBusy()
            return
        }
        val outcome = runner.submit(eKey = null, eTask = {
            try {
                // El byte[] decodificado también se acota contra los 8 MB.
                val parsed = DownloadPolicy.parseMessage(body)
                if (parsed == null || !DownloadPolicy.isAllowedMime(parsed.mime)) {
                    fail()
                    return@submit
                }
                val bytes = Base64.decode(parsed.base64, Base64.DEFAULT)
                // Decoding comes first, so the full array is already in memory when this check
                // runs. An OutOfMemoryError thrown by the decode reaches onTaskError and is shown
                // as too big.
                if (!DownloadPolicy.fitsBytes(bytes.size.toLong())) {
                    throw TooBigException()
                }
                val fileName = DownloadPolicy.sanitizeFileName(
                    eRaw = parsed.name,
                    eMime = parsed.mime
                )
                save(fileName, parsed.mime, bytes)
            } finally {
                bridgeFlight.release()
            }
        }, eOnError = ::onTaskError)
        // The task was refused, so its finally block never runs. The slot taken by tryAcquire is
        // released here; otherwise every later bridge message would be reported busy.
        if (outcome == DownloadRunner.Result.BUSY) {
            bridgeFlight.release()
            failBusy()
        }
    }

    // ---------------------------------------------------------------
    // Descarga HTTP/HTTPS con HttpURLConnection
    // ---------------------------------------------------------------

    /**
     * Baja la URL http/https sin seguir redirecciones, con tope duro de 8 MB
     * aplicado sobre lo que de verdad se lee, no solo sobre el header
     * `Content-Length` (que el servidor puede mentir o no mandar).
     */
    private fun downloadHttp(
        url: String,
        userAgent: String?,
        contentDisposition: String?
    ) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            // A 3xx answer is not 200, so it is rejected at the status check. Cookies are
            // therefore sent only to the URL that was asked for.
            instanceFollowRedirects = false
            connectTimeout = cConnectTimeoutMs
            readTimeout = cReadTimeoutMs
            // The WebView session cookies are sent so downloads that need the panel login keep
            // working.
            CookieManager.getInstance().getCookie(url)
                ?.let { setRequestProperty("Cookie", it) }
            userAgent?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("User-Agent", it) }
        }
        try {
            // Only 200 is accepted. 204, 206 and every redirect fail here.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("estado")
            // El mime se normaliza y se valida igual que por el puente.
            val mime = DownloadPolicy.normalizeMime(connection.contentType)
            if (!DownloadPolicy.isAllowedMime(mime)) throw IOException("tipo")
            // Tope de 8 MB.
            if (connection.contentLengthLong > DownloadPolicy.cMaxBytes) {
                throw TooBigException()
            }
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val chunk = ByteArray(16 * 1024)
                var read: Int
                // read returns -1 at end of stream. A zero-byte read just loops again.
                while (input.read(chunk).also { read = it } >= 0) {
                    // The check runs before the write, so the buffer never goes past 8 MB. For
                    // example, 8,380,000 bytes plus a 16,384-byte chunk is rejected.
                    if (buffer.size() + read > DownloadPolicy.cMaxBytes) {
                        throw TooBigException()
                    }
                    buffer.write(chunk, 0, read)
                }
            }
            // An empty body is rejected instead of saved as a zero-byte file.
            if (buffer.size() == 0) throw IOException("vacío")
            // El nombre se deriva del mime ya normalizado, no del
            // content-type crudo.
            val fileName = DownloadPolicy.sanitizeFileName(
                URLUtil.guessFileName(url, contentDisposition, mime),
                mime
            )
            save(fileName, mime, buffer.toByteArray())
        } finally {
            connection.disconnect()
        }
    }

    // ---------------------------------------------------------------
    // Entrega al almacenamiento
    // ---------------------------------------------------------------

    /**
     * Entrega el archivo al almacenamiento accesible. API 29+: directo a
     * `Downloads` desde el hilo de fondo, sin picker (toast con el nombre).
     * Antes de API 29: el archivo queda en el buzón [pendingStore] y se abre
     * el picker en el hilo principal; el resultado llega al [pickLauncher].
     */
    private fun save(name: String, mime: String, bytes: ByteArray) {
        // Q is API 29, where MediaStore.Downloads and RELATIVE_PATH first exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val saved = saveToDownloads(activity, name, mime, bytes)
            toast(activity.getString(R.string.descarga_guardada, saved))
        } else {
            pendingStore.save(name, mime, bytes)
            // save runs on the background thread, but the picker has to be launched from the main
            // thread.
            activity.runOnUiThread {
                // La Activity pudo cerrarse entre el fondo y este post: ni se
                // lanza el picker ni queda el archivo en espera.
                if (activity.isFinishing || activity.isDestroyed) {
                    // The Activity is gone, so the pending file is dropped instead of waiting for
                    // a result that will not come.
                    pendingStore.clear()
                    return@runOnUiThread
                }
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = mime
                    putExtra(Intent.EXTRA_TITLE, name)
                }
                try {
                    pickLauncher.launch(intent)
                } catch (e: Exception) {
                    // launch can throw, for example when no app handles ACTION_CREATE_DOCUMENT.
                    // The pending file is then dropped.
                    pendingStore.clear()
                    fail()
                }
            }
        }
    }

    /**
     * Vuelca [bytes] en `Downloads` vía MediaStore: sin permiso, visible en el
     * explorador de archivos. Devuelve el nombre final (MediaStore puede
     * renombrarlo si ya existía uno igual).
     */
    private fun saveToDownloads(
        context: Context,
        name: String,
        mime: String,
        bytes: ByteArray
    ): String {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // The entry stays hidden from other apps until the bytes are written and IS_PENDING is
            // set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("insert")
        try {
            (resolver.openOutputStream(uri)
                ?: throw IOException("salida"))
                .use { it.write(bytes) }
            val done = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, done, null, null)
        } catch (error: Exception) {
            // The half-written row is deleted so no empty or partial file stays in Downloads. The
            // error is rethrown so onTaskError reports it.
            resolver.delete(uri, null, null)
            throw error
        }
        // MediaStore may change the name on a clash, so the stored name is read back. If the query
        // yields nothing, the requested name is used.
        return resolver.query(
            uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: name
    }

    // ---------------------------------------------------------------
    // Helpers de salida
    // ---------------------------------------------------------------

    /** Aviso genérico que no da pistas de la lógica interna ni del contenido. */
    private fun fail(messageRes: Int = R.string.descarga_error) {
        toast(activity.getString(messageRes))
    }

    /** Aviso específico de ocupación. */
    private fun failBusy() {
        fail(R.string.descarga_ocupada)
    }

    /** Única salida para excepciones del hilo de fondo (y OOM). */
    private fun onTaskError(error: Throwable) {
        fail(
            if (error is TooBigException || error is OutOfMemoryError) {
                R.string.descarga_muy_grande
            } else {
                R.string.descarga_error
            }
        )
    }

    /** Tamaño rechazado por pasarse de 8 MB, visto como IOException. */
    private class TooBigException : IOException("tamaño")

    private fun toast(text: String) {
        activity.runOnUiThread {
            // Posted to the main thread because callers run on the background thread. Skipped once
            // the Activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
            }
        }
    }

    private companion object {
        /**
         * Nombre del `WebMessageListener`; el script del puente lo usa como
         * `SelteroDl.postMessage`.
         */
        const val cBridgeName = "SelteroDl"

        /**
         * 15 s to connect. The 30 s read timeout applies to each read, not to the whole download.
         */
        const val cConnectTimeoutMs = 15_000
        const val cReadTimeoutMs = 30_000

        /** Antigüedad máxima de un archivo en espera del picker. */
        const val cPendingMaxAgeMs = 600_000L

        /**
         * Script que se instala al inicio de cada documento del panel. Engancha
         * `URL.createObjectURL`/`URL.revokeObjectURL` para recordar los últimos
         * blobs, y un listener `click` en fase de captura que guarda el
         * `download` de los enlaces blob:. Expone `__vxSend(url, mime)` después
         * de instalar los listeners: lee el blob con `FileReader` y lo manda
         * como `mime\nnombre\nbase64`. Si el blob pasa de 8 MB manda el
         * centinela `BIG` sin leerlo; ante cualquier otro error, `ERR`.
         */
        const val cBridgeScript = """
(function () {
  if (window.__vxSend) return;
  var MAX = 8388608, blobs = [], names = {};
  var orig = URL.createObjectURL, origRevoke = URL.revokeObjectURL;
  URL.createObjectURL = function (o) {
    var u = orig.call(URL, o);
    try { if (o instanceof Blob) { blobs.push([u, o]); if (blobs.length > 8) blobs.shift(); } } catch (e) {}
    return u;
  };
  URL.revokeObjectURL = function (u) {
    try { blobs = blobs.filter(function (p) { return p[0] !== u; }); delete names[u]; } catch (e) {}
    return origRevoke.apply(URL, arguments);
  };
  document.addEventListener('click', function (e) {
    try {
      var a = e.target && e.target.closest ? e.target.closest('a[download]') : null;
      if (a && String(a.href).indexOf('blob:') === 0) {
        if (Object.keys(names).length > 16) names = {};
        names[a.href] = a.getAttribute('download') || '';
      }
    } catch (x) {}
  }, true);
  function fail(s) { try { SelteroDl.postMessage(s || 'ERR'); } catch (x) {} }
  Object.defineProperty(window, '__vxSend', { value: function (u, m) {
    try {
      var b = null;
      for (var i = blobs.length - 1; i >= 0; i--) { if (blobs[i][0] === u) { b = blobs[i][1]; break; } }
      if (!b) { fail(); return; }
      if (b.size > MAX) { fail('BIG'); return; } // sin leerlo ni serializarlo: no se arma el String gigante
      var n = String(names[u] || '').replace(/[\r\n]/g, ' ').slice(0, 200);
      delete names[u];
      var fr = new FileReader();
      fr.onerror = fail;
      fr.onload = function () {
        try {
          var s = String(fr.result), k = s.indexOf(',');
          SelteroDl.postMessage(String(b.type || m || '').slice(0, 100) + '\n' + n + '\n' + s.slice(k + 1));
        } catch (x) { fail(); }
      };
      fr.readAsDataURL(b);
    } catch (x) { fail(); }
  } });
})();
"""
    }
}
