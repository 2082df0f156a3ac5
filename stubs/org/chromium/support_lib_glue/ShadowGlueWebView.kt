/*
 * STAND-IN, solo para correr bajo Robolectric: el WebView de Robolectric no tiene class loader de
 * la app WebView, así que androidx.webkit no encontraría la glue. Esta sombra devuelve el class
 * loader de los tests, donde está [SupportLibReflectionUtil]. Se registra en robolectric.properties.
 */
package org.chromium.support_lib_glue

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowGlueWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }
}
