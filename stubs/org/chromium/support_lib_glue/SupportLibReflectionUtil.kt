/*
 * STAND-IN, solo para correr bajo Robolectric (nunca va en la app): la "glue" de la librería de
 * soporte que en un teléfono trae la app WebView. androidx.webkit la busca por este nombre y le
 * habla por nombre de método con las interfaces org.chromium.support_lib_boundary.* de su AAR.
 * Reporta WEB_MESSAGE_LISTENER y DOCUMENT_START_SCRIPT, guarda por WebView los listeners y los
 * scripts de inicio que registra la app, y deja a un test hacer de página con [postMessage].
 */
package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

object SupportLibReflectionUtil {
    /** Lo que la app registró en una WebView, y lo que le contestó a la página. */
    class Page {
        val listeners = LinkedHashMap<String, Pair<Array<String>, InvocationHandler>>()
        val scripts = ArrayList<Pair<String, Array<String>>>()
        val replies = ArrayList<String>()
    }

    private val pages = WeakHashMap<WebView, Page>()

    fun pageOf(eWeb: WebView): Page = synchronized(pages) { pages.getOrPut(eWeb) { Page() } }

    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = handler { eName, eArgs ->
        when (eName) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1")
            "createWebView" -> provider(pageOf(eArgs[0] as WebView))
            else -> null
        }
    }

    private fun provider(ePage: Page): InvocationHandler = handler { eName, eArgs ->
        when (eName) {
            "addWebMessageListener" -> {
                @Suppress("UNCHECKED_CAST")
                ePage.listeners[eArgs[0] as String] = (eArgs[1] as Array<String>) to (eArgs[2] as InvocationHandler)
                null
            }
            "addDocumentStartJavaScript" -> {
                @Suppress("UNCHECKED_CAST")
                val vScript = (eArgs[0] as String) to (eArgs[1] as Array<String>)
                ePage.scripts.add(vScript)
                handler { vName, _ -> if (vName == "remove") ePage.scripts.remove(vScript).let { null } else null }
            }
            else -> null
        }
    }

    /**
     * Hace de página: entrega [eData] al listener [eName] de [eWeb] como su postMessage desde
     * [eOrigin]. Lo que la app contesta queda en `pageOf(eWeb).replies`. False si ningún listener
     * con ese nombre admite ese origen.
     */
    fun postMessage(eWeb: WebView, eName: String, eOrigin: String, eMainFrame: Boolean, eData: String): Boolean {
        val (vRules, vListener) = pageOf(eWeb).listeners[eName] ?: return false
        if (vRules.none { it == "*" || it.equals(eOrigin, ignoreCase = true) }) return false
        val vMessage = handler { vName, _ ->
            when (vName) {
                "getData" -> eData
                "getPorts" -> arrayOf<InvocationHandler>()
                "getSupportedFeatures" -> arrayOf<String>()
                else -> null
            }
        }
        var vPeer: Any? = null
        val vReply = handler { vName, vArgs ->
            when (vName) {
                "getOrCreatePeer" -> vPeer ?: (vArgs[0] as Callable<*>).call().also { vPeer = it }
                "postMessage" -> pageOf(eWeb).replies.add(vArgs[0] as String).let { null }
                else -> null
            }
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, vListener)!!
            .onPostMessage(eWeb, vMessage, Uri.parse(eOrigin), eMainFrame, vReply)
        return true
    }

    /** InvocationHandler que despacha por nombre de método, con hashCode/equals/toString propios. */
    private fun handler(eCall: (String, Array<Any?>) -> Any?): InvocationHandler =
        InvocationHandler { eProxy, eMethod: Method, eArgs ->
            when (eMethod.name) {
                "hashCode" -> System.identityHashCode(eProxy)
                "equals" -> eProxy === eArgs?.get(0)
                "toString" -> "stand-in"
                else -> eCall(eMethod.name, eArgs ?: arrayOf())
            }
        }
}
