/*
 * Checks the file-input path. onShowFileChooser must start a GET_CONTENT picker built from the
 * page's accept list, and the picker's result, or null on cancel, must reach the page's callback.
 * The second test pins how FileAccept.resolve maps accept entries to a main type plus extra types.
 */
package com.seltero.turnos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /**
     * Gives a single accept string in single-file mode.
     */
    private fun params(eAccept: String) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(eAccept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent()
    }

    @Test
    fun fileInputOpensThePickerAndHandsBackTheChoice() {
        val vActivity = launch()
        val vWeb = webOf(vActivity)
        // Starts as an empty array, not null, so the null checked at the end proves the cancel
        // reached the callback.
        var vGot: Array<Uri>? = emptyArray()
        val vCallback = ValueCallback<Array<Uri>> { vGot = it }
        // ".pdf,image/png" is one comma-separated entry that resolves to two types.
        assertTrue(vWeb.webChromeClient!!.onShowFileChooser(vWeb, vCallback, params(".pdf,image/png")))
        val vPicker = shadowOf(vActivity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, vPicker.action)
        assertTrue(vPicker.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("*/*", vPicker.type)
        assertArrayEquals(arrayOf("application/pdf", "image/png"), vPicker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val vChosen = Uri.parse("content://docs.example/documento/7")
        // A single pick comes back as data without clipData, so the page gets a one-element array.
        shadowOf(vActivity).receiveResult(vPicker, Activity.RESULT_OK, Intent().setData(vChosen))
        assertArrayEquals(arrayOf(vChosen), vGot)

        // The first callback was already answered and cleared, so opening again sends nothing
        // before the picker starts.
        vWeb.webChromeClient!!.onShowFileChooser(vWeb, vCallback, params("image/png"))
        shadowOf(vActivity).receiveResult(
            shadowOf(vActivity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        assertNull(vGot)
    }

    @Test
    fun acceptRules() {
        assertEquals(FileAccept.Resolved("*/*", emptyList()), FileAccept.resolve(arrayOf(".", ".exe", "texto")))
        assertEquals(FileAccept.Resolved("*/*", emptyList()), FileAccept.resolve(null))
        // The entry is trimmed and its case folded.
        assertEquals(FileAccept.Resolved("application/pdf", emptyList()), FileAccept.resolve(arrayOf(" .PDF ")))
        assertEquals(FileAccept.Resolved("image/*", emptyList()), FileAccept.resolve(arrayOf(".webp,.jpg", ".jpeg")))
        assertEquals(
            FileAccept.Resolved("*/*", listOf("image/jpeg", "application/pdf")),
            FileAccept.resolve(arrayOf(".jpg,.jpeg", "Application/PDF"))
        )
    }
}
