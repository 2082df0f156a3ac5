package com.seltero.turnos

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Abre la app como el launcher: el intent de inicio del paquete. */
fun launch(): MainActivity {
    // FileProvider guarda las rutas por authority para todo el proceso; cada test tiene otro cacheDir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .let { (it.get(null) as MutableMap<*, *>).clear() }
    val vIntent = RuntimeEnvironment.getApplication().packageManager
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID)!!
    return Robolectric.buildActivity(MainActivity::class.java, vIntent).setup().get()
}

/** La WebView que la Activity tiene en pantalla. */
fun webOf(eActivity: MainActivity): WebView =
    eActivity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** Corre el looper principal hasta que [eDone] se cumpla (10 s como mucho). */
fun waitFor(eDone: () -> Boolean) {
    val vEnd = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (eDone()) return
        check(System.currentTimeMillis() < vEnd) { "tiempo agotado" }
        Thread.sleep(10)
    }
}

/** El texto del próximo toast que muestre [eAction]. */
fun toastOf(eAction: () -> Unit): String {
    val vBefore = ShadowToast.shownToastCount()
    eAction()
    waitFor { ShadowToast.shownToastCount() > vBefore }
    return ShadowToast.getTextOfLatestToast()
}

/**
 * Servidor HTTPS en 127.0.0.1:443 que atiende como https://panel.example (hosts y almacén de
 * confianza de los tests en el argLine de surefire). Lo que no tiene ruta contesta 404.
 */
class PanelServer : AutoCloseable {
    val cookies = ConcurrentHashMap<String, String>()
    private val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        val vKeys = KeyStore.getInstance("PKCS12").apply {
            PanelServer::class.java.getResourceAsStream("/panel.p12").use { load(it, cPass) }
        }
        val vKm = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(vKeys, cPass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(vKm.keyManagers, null, null) })
        createContext("/") { vEx ->
            vEx.requestHeaders.getFirst("Cookie")?.let { cookies[vEx.requestURI.path] = it }
            (routes[vEx.requestURI.path] ?: { it.sendResponseHeaders(404, -1) })(vEx)
            vEx.close()
        }
        start()
    }

    /** [ePath] contesta [eStatus] con [eBody]; [eLength] 0 lo manda sin largo (chunked). */
    fun answer(ePath: String, eType: String, eBody: ByteArray, eStatus: Int = 200, eLength: Long = eBody.size.toLong()) {
        routes[ePath] = { vEx ->
            vEx.responseHeaders.add("Content-Type", eType)
            vEx.sendResponseHeaders(eStatus, eLength)
            vEx.responseBody.write(eBody)
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        val cPass = "secreto".toCharArray()
    }
}
