/*
 * Checks the share channel. The page posts an id, a type, a name and a base64 image, and gets back
 * a reply made of the id and a status. The image is written to a file served through the app's
 * FileProvider authority and offered in a chooser that wraps ACTION_SEND with read permission
 * granted. The second test pins SharePolicy's parsing and byte checks.
 */
package com.seltero.turnos

import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /** Un PNG real de 1x1. */
    private val cPng = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    @Test
    fun pageImageReachesTheShareSheet() {
        val vActivity = launch()
        val vWeb = webOf(vActivity)
        val vReplies = SupportLibReflectionUtil.pageOf(vWeb).replies
        // The message lines are the id, the type, the name, and then the base64 data.
        assertTrue(SupportLibReflectionUtil.postMessage(
            vWeb, "SelteroShare", BuildConfig.PANEL_URL, true, "t-1\nimage/png\nturno 12/05\n$cPng"
        ))
        // The reply arrives asynchronously, so the test waits for it.
        waitFor { vReplies.isNotEmpty() }
        // The reply is the id, a newline, and the status.
        assertEquals(listOf("t-1\nOK"), vReplies)
        val vChooser = shadowOf(vActivity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, vChooser.action)
        assertEquals(vActivity.getString(R.string.compartir_titulo), vChooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val vSend = vChooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, vSend.action)
        assertEquals("image/png", vSend.type)
        assertTrue(vSend.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val vUri = vSend.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.seltero.turnos.archivos", vUri.authority)
        // The slash in "turno 12/05" splits the name, so the file ends up as "05.png".
        assertTrue(vUri.path!!.endsWith("/05.png"))
        val vBytes = vActivity.contentResolver.openInputStream(vUri)!!.use { it.readBytes() }
        assertArrayEquals(Base64.decode(cPng, Base64.DEFAULT), vBytes)
    }

    @Test
    fun shareRules() {
        val vPng = Base64.decode(cPng, Base64.DEFAULT)
        // The type matches without case, and the parsed request keeps the id, name and data only.
        assertEquals(SharePolicy.Parsed.Ok(SharePolicy.Request("a_1", "n", "QUJD")), SharePolicy.parse("a_1\nIMAGE/PNG\nn\nQUJD"))
        // A message missing its name line, or with a space in the id, is rejected without echoing
        // the id.
        assertEquals(SharePolicy.Parsed.Rejected(null, "ERR"), SharePolicy.parse("a_1\nimage/png\nQUJD"))
        assertEquals(SharePolicy.Parsed.Rejected(null, "ERR"), SharePolicy.parse("a 1\nimage/png\nn\nQUJD"))
        // With a valid id, a wrong type or an empty body is rejected and the id is echoed back.
        assertEquals(SharePolicy.Parsed.Rejected("a_1", "MIME"), SharePolicy.parse("a_1\nimage/jpeg\nn\nQUJD"))
        assertEquals(SharePolicy.Parsed.Rejected("a_1", "ERR"), SharePolicy.parse("a_1\nimage/png\nn\n"))
        // A body of exactly maxBridgeChars already makes the message too big. The size answer
        // comes even when the id is unusable, just without the id.
        val vHuge = "x".repeat(DownloadPolicy.maxBridgeChars().toInt())
        assertEquals(SharePolicy.Parsed.Rejected("a_1", "BIG"), SharePolicy.parse("a_1\nimage/png\nn\n$vHuge"))
        assertEquals(SharePolicy.Parsed.Rejected(null, "BIG"), SharePolicy.parse("a?1\n$vHuge"))
        // A real PNG passes, and bytes without the PNG signature get MIME.
        assertNull(SharePolicy.checkBytes(vPng))
        assertEquals("MIME", SharePolicy.checkBytes("GIF89a-no-png".toByteArray()))
        // Padding the PNG to one byte over cMaxBytes keeps its signature but fails on size.
        assertEquals("BIG", SharePolicy.checkBytes(vPng.copyOf(DownloadPolicy.cMaxBytes.toInt() + 1)))
    }
}
