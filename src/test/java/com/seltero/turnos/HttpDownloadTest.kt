/*
 * Checks plain HTTPS downloads from the panel. The listener must fetch the URL itself with the
 * WebView's session cookie, name the file from Content-Disposition plus an extension from the
 * type, and save it to Downloads. Other hosts, disallowed types, error statuses and oversized
 * bodies each end in a specific toast. The last test pins DownloadPolicy.sanitizeFileName.
 */
package com.seltero.turnos

import android.net.Uri
import android.webkit.CookieManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpDownloadTest {
    private val cCsv = "dia,hora\nlunes,9:00\n".toByteArray()
    private val cIcs = "BEGIN:VCALENDAR\nEND:VCALENDAR\n".toByteArray()

    @Test
    fun panelDownloadIsSavedToDownloadsWithTheSessionCookie() {
        PanelServer().use { vServer ->
            vServer.answer("/exportar/turno", "text/calendar; charset=utf-8", cIcs)
            val vActivity = launch()
            // The server records the Cookie header per path, and the later check proves this
            // cookie went out with the request.
            CookieManager.getInstance().setCookie(BuildConfig.PANEL_URL, "sesion=abc123")
            val vListener = shadowOf(webOf(vActivity)).downloadListener
            val vToast = toastOf {
                // "turno lunes" has no extension, so .ics is added from the text/calendar type.
                vListener.onDownloadStart(
                    "https://panel.example/exportar/turno", "Turnos",
                    "attachment; filename=\"turno lunes\"", "text/calendar", cIcs.size.toLong()
                )
            }
            assertEquals(vActivity.getString(R.string.descarga_guardada, "turno lunes.ics"), vToast)
            assertEquals("sesion=abc123", vServer.cookies["/exportar/turno"])
            val vSaved = vActivity.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!
            assertArrayEquals(cIcs, vSaved.use { it.readBytes() })
        }
    }

    @Test
    fun refusedDownloads() {
        PanelServer().use { vServer ->
            vServer.answer("/a.zip", "application/zip", cCsv)
            vServer.answer("/falta.csv", "text/csv", cCsv, eStatus = 404)
            // One byte over the limit, sent chunked with no length, so the size is only found
            // while reading.
            vServer.answer("/grande.csv", "text/csv", ByteArray(DownloadPolicy.cMaxBytes.toInt() + 1), eLength = 0)
            val vActivity = launch()
            val vListener = shadowOf(webOf(vActivity)).downloadListener
            fun download(eUrl: String) = toastOf { vListener.onDownloadStart(eUrl, "", "", "", 0) }
            // Another host is refused before any request is made.
            assertEquals(vActivity.getString(R.string.descarga_no_permitida), download("https://other.example/a.csv"))
            // A zip served with status 200 is still refused because of its type, and a 404 also
            // ends in the error toast.
            assertEquals(vActivity.getString(R.string.descarga_error), download("https://panel.example/a.zip"))
            assertEquals(vActivity.getString(R.string.descarga_error), download("https://panel.example/falta.csv"))
            assertEquals(vActivity.getString(R.string.descarga_muy_grande), download("https://panel.example/grande.csv"))
        }
    }

    @Test
    fun fileNameRules() {
        assertEquals("informe.csv", DownloadPolicy.sanitizeFileName("informe.csv", "text/csv"))
        // Only the last segment after / or \ is kept, then ":" and "*" become "_", giving
        // "c_d_e.csv".
        assertEquals("c_d_e.csv", DownloadPolicy.sanitizeFileName("../a/b\\c:d*e.csv", "text/csv"))
        // Leading and trailing dots and spaces are trimmed, runs of spaces or dots shrink to one,
        // and the extension is lowercased.
        assertEquals("mi reporte.final.csv", DownloadPolicy.sanitizeFileName(" ..mi   reporte...final .CSV", "text/csv"))
        // Control characters such as a newline become "_".
        assertEquals("a_b.png", DownloadPolicy.sanitizeFileName("a\nb", "image/png"))
        // Type parameters are ignored when picking the extension, and an unknown type gets .bin.
        assertEquals("turno.ics", DownloadPolicy.sanitizeFileName("turno", "text/calendar; charset=utf-8"))
        assertEquals("datos.bin", DownloadPolicy.sanitizeFileName("datos", "application/zip"))
        // When nothing usable is left of the name, the fallback name takes its place.
        assertEquals("${DownloadPolicy.cFallbackName}.png", DownloadPolicy.sanitizeFileName("<>|", "image/png"))
        assertEquals("${DownloadPolicy.cFallbackName}.png", DownloadPolicy.sanitizeFileName(" . ", "image/png"))
        // The base name is cut to 80 characters before the extension is added.
        assertEquals("a".repeat(80) + ".csv", DownloadPolicy.sanitizeFileName("a".repeat(200), "text/csv"))
    }
}
