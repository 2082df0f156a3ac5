/*
 * Drives MainActivity's renderer-loss path. Each simulated crash must swap in a new WebView with
 * the panel reloaded, the download listener set and both message channels present. The fourth
 * crash within a minute must instead leave the screen empty behind a retry dialog. A second test
 * pins CrashLimiter's sliding window with explicit timestamps.
 */
package com.seltero.turnos

import android.content.DialogInterface
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    /**
     * Reports a real crash rather than a kill by the system.
     */
    private val cCrash = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    /** Mata el renderer de la WebView en pantalla. */
    private fun crash(eActivity: MainActivity) {
        val vWeb = webOf(eActivity)
        assertTrue(vWeb.webViewClient.onRenderProcessGone(vWeb, cCrash))
        // Idling lets the rebuild or the dialog posted by the handler run before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun assertFreshPanel(eActivity: MainActivity, eOld: WebView) {
        val vWeb = webOf(eActivity)
        // The dead view must never be reused.
        assertNotSame(eOld, vWeb)
        assertEquals(BuildConfig.PANEL_URL, shadowOf(vWeb).lastLoadedUrl)
        assertNotNull(shadowOf(vWeb).downloadListener)
        assertEquals(setOf("SelteroDl", "SelteroShare"), SupportLibReflectionUtil.pageOf(vWeb).listeners.keys)
    }

    @Test
    fun lostRendererIsRebuiltUntilTheLimitThenOnRetry() {
        val vActivity = launch()
        // Three crashes at the same moment fit the allowance of 3.
        repeat(3) {
            val vOld = webOf(vActivity)
            crash(vActivity)
            assertFreshPanel(vActivity, vOld)
        }
        val vOld = webOf(vActivity)
        crash(vActivity)
        // The fourth crash leaves no view behind.
        assertEquals(0, vActivity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        val vDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(vDialog.isShowing)
        // The retry button resets the limiter and rebuilds.
        vDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFreshPanel(vActivity, vOld)
    }

    @Test
    fun crashWindowRule() {
        val vLimiter = CrashLimiter(3, 60_000L)
        // Timestamps 0, 1 and 2 use up the allowance, so a crash at 3 is refused.
        assertTrue((0L..2L).all { vLimiter.registerAndAllowRetry(it) })
        assertFalse(vLimiter.registerAndAllowRetry(3))
        // A los 60,002 ms las de 0 y 1 ya salieron de la ventana; la de 2 sigue (60,000 no es más).
        assertTrue(vLimiter.registerAndAllowRetry(60_002))
        // A second crash at the same instant is refused, so each call counts even when the times
        // are equal.
        assertFalse(vLimiter.registerAndAllowRetry(60_002))
        vLimiter.reset()
        // After reset, a retry is allowed right after a refusal.
        assertTrue(vLimiter.registerAndAllowRetry(60_004))
    }
}
