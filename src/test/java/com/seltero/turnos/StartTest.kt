/*
 * Checks the state right after a launcher start: the WebView has loaded the panel URL with
 * JavaScript on, has a download listener, and exposes exactly the two message channels.
 */
package com.seltero.turnos

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensThePanelWithBothHandlers() {
        val vWeb = webOf(launch())
        assertEquals(BuildConfig.PANEL_URL, shadowOf(vWeb).lastLoadedUrl)
        assertTrue(vWeb.settings.javaScriptEnabled)
        assertNotNull(shadowOf(vWeb).downloadListener)
        assertEquals(setOf("SelteroDl", "SelteroShare"), SupportLibReflectionUtil.pageOf(vWeb).listeners.keys)
    }
}
