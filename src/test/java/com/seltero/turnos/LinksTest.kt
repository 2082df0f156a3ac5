/*
 * Checks MainActivity's navigation rule end to end, plus the two pure checks behind it.
 * Same-origin URLs load in the WebView, and allowed schemes, including https to another host, are
 * handed to another app with ACTION_VIEW. Everything else is consumed with no app started and no
 * navigation.
 */
package com.seltero.turnos

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinksTest {
    /**
     * Only the URL matters to the navigation rule; the other fields just satisfy the interface.
     */
    private fun request(eUrl: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(eUrl)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun panelLinksStayAllowedOnesOpenElsewhereTheRestAreRefused() {
        val vActivity = launch()
        val vWeb = webOf(vActivity)
        val vClient = vWeb.webViewClient
        // false keeps the load in the WebView, and no intent is started.
        assertFalse(vClient.shouldOverrideUrlLoading(vWeb, request("https://panel.example/turnos?dia=1")))
        assertNull(shadowOf(vActivity).nextStartedActivity)
        for (vUrl in listOf("mailto:turnos@other.example", "https://other.example/ayuda")) {
            assertTrue(vClient.shouldOverrideUrlLoading(vWeb, request(vUrl)))
            val vOpened = shadowOf(vActivity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, vOpened.action)
            assertEquals(vUrl, vOpened.dataString)
        }
        // javascript: and file: URLs are consumed (true), yet nothing is opened.
        for (vUrl in listOf("javascript:alert(1)", "file:///sdcard/a.txt")) {
            assertTrue(vClient.shouldOverrideUrlLoading(vWeb, request(vUrl)))
            assertNull(shadowOf(vActivity).nextStartedActivity)
        }
        // None of the requests moved the view off the panel.
        assertEquals(BuildConfig.PANEL_URL, shadowOf(vWeb).lastLoadedUrl)
    }

    @Test
    fun schemeAndOriginRules() {
        // The scheme match ignores case, and an empty, null or intent scheme is refused.
        assertTrue(ExternalLink.isAllowed("MailTo"))
        assertTrue(ExternalLink.isAllowed("tel"))
        assertTrue(ExternalLink.isAllowed("smsto"))
        assertFalse(ExternalLink.isAllowed(""))
        assertFalse(ExternalLink.isAllowed(null))
        assertFalse(ExternalLink.isAllowed("intent"))
        // Scheme and host compare without case, and a default port (443 or 80) equals an omitted
        // one.
        assertTrue(PanelOrigin.isSame("HTTPS://Panel.Example:443/a", "https://panel.example"))
        assertTrue(PanelOrigin.isSame("http://panel.example/", "http://panel.example:80"))
        // A different port or scheme, a host that only begins with the panel host, or a relative
        // URL is never the same origin.
        assertFalse(PanelOrigin.isSame("https://panel.example:8443/", "https://panel.example"))
        assertFalse(PanelOrigin.isSame("http://panel.example/", "https://panel.example"))
        assertFalse(PanelOrigin.isSame("https://panel.example.other.example/", "https://panel.example"))
        assertFalse(PanelOrigin.isSame("/turnos", "https://panel.example"))
    }
}
