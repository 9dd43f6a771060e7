/*
 * Fetches a URL's whole body over HTTP, with a function interface so callers can substitute
 * another fetcher.
 */
package eltanor.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** GET HTTP que devuelve el cuerpo. */
fun interface HttpGet {
    @Throws(IOException::class)
    fun get(url: String): ByteArray

    companion object {
        /** Implementación real (HttpURLConnection). */
        val Default: HttpGet = HttpGet { url ->
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 15000
            c.setRequestProperty("User-Agent", "EltaNorAlert/1.0")
            try {
                // Any status other than 200 throws, so a body is returned only on success.
                if (c.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${c.responseCode} en $url")
                }
                c.inputStream.use { it.readBytes() }
            } finally {
                // Runs after both success and the thrown error.
                c.disconnect()
            }
        }
    }
}
