/*
 * Checks the page-side download path for blob: links. These links only resolve inside the page, so
 * the download listener asks the page through injected script. The page answers on a message
 * channel with a type, a name and a base64 body, and the file is saved to Downloads. Also covers
 * messages that must be refused and the pure parsing rules of DownloadPolicy.
 */
package com.seltero.turnos

import android.net.Uri
import android.util.Base64
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlobDownloadTest {
    /**
     * A blob on the panel's own origin; a blob on another origin is refused further down.
     */
    private val cBlob = "blob:https://panel.example/4f1c"
    private val cCsv = "dia,hora\nlunes,9:00\n".toByteArray()

    /**
     * Posts on the download channel as if from the panel origin; eMainFrame false simulates an
     * iframe. The result tells whether the message was delivered.
     */
    private fun post(eActivity: MainActivity, eData: String, eMainFrame: Boolean = true) =
        SupportLibReflectionUtil.postMessage(webOf(eActivity), "SelteroDl", BuildConfig.PANEL_URL, eMainFrame, eData)

    @Test
    fun blobLinkIsAskedOfThePageAndItsAnswerSaved() {
        val vActivity = launch()
        val vWeb = webOf(vActivity)
        // Exactly one script is injected, restricted to the panel URL.
        val (vScript, vRules) = SupportLibReflectionUtil.pageOf(vWeb).scripts.single()
        assertTrue(vScript.contains("SelteroDl.postMessage"))
        assertArrayEquals(arrayOf(BuildConfig.PANEL_URL), vRules)
        shadowOf(vWeb).downloadListener.onDownloadStart(cBlob, "", "", "text/csv", 0)
        // The URL and type are JSON-escaped (slashes become \/), and the call is guarded in case
        // the page has not defined the function.
        assertEquals(
            "window.__vxSend && window.__vxSend(\"blob:https:\\/\\/panel.example\\/4f1c\", \"text\\/csv\")",
            shadowOf(vWeb).lastEvaluatedJavascript
        )
        val vToast = toastOf {
            // The message is a type line, a file-name line, and the rest as base64.
            post(vActivity, "text/csv\nInforme: Mayo.csv\n" + Base64.encodeToString(cCsv, Base64.DEFAULT))
        }
        // MediaStore puede retocar el nombre guardado; el toast dice el que quedó.
        assertTrue(vToast.startsWith(vActivity.getString(R.string.descarga_guardada, "Informe_ Mayo.csv")))
        // The first downloads row in the fresh test media store.
        val vSaved = vActivity.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!
        assertArrayEquals(cCsv, vSaved.use { it.readBytes() })
    }

    @Test
    fun refusedBridgeMessages() {
        val vActivity = launch()
        // A bare "BIG" is the page's signal that the file was too large.
        assertEquals(vActivity.getString(R.string.descarga_muy_grande), toastOf { post(vActivity, "BIG") })
        // A disallowed type and a message without a name line both end in the generic error.
        assertEquals(vActivity.getString(R.string.descarga_error), toastOf { post(vActivity, "application/x-sh\na.sh\nQUJD") })
        assertEquals(vActivity.getString(R.string.descarga_error), toastOf { post(vActivity, "text/csv\nQUJD") })
        assertEquals(vActivity.getString(R.string.descarga_no_permitida), toastOf {
            shadowOf(webOf(vActivity)).downloadListener.onDownloadStart("blob:https://other.example/1", "", "", "", 0)
        })
        ShadowToast.reset()
        // An iframe message is delivered (true) but produces no toast.
        assertTrue(post(vActivity, "text/csv\na.csv\nQUJD", eMainFrame = false))
        // A message from another origin is not delivered at all.
        assertFalse(SupportLibReflectionUtil.postMessage(webOf(vActivity), "SelteroDl", "https://other.example", true, "BIG"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun messageRules() {
        // The type is lowercased and its parameters dropped, and the body keeps its inner newline.
        // An empty type or an empty body gives null.
        assertEquals(DownloadPolicy.Message("text/csv", "a.csv", "QUJD\nRUY="), DownloadPolicy.parseMessage("Text/CSV; charset=utf-8\na.csv\nQUJD\nRUY="))
        assertNull(DownloadPolicy.parseMessage("text/csv\nQUJD"))
        assertNull(DownloadPolicy.parseMessage("\na.csv\nQUJD"))
        assertNull(DownloadPolicy.parseMessage("text/csv\na.csv\n"))
        assertTrue(DownloadPolicy.isTooBigSignal("BIG"))
        assertFalse(DownloadPolicy.isTooBigSignal("ERR"))
    }
}
