/*
 * Reads a whole bundled asset into memory for core code through AssetSource; an IOException from
 * opening or reading, such as a missing path, gives null.
 */
package cl.eltanor.alert

import android.content.Context

import java.io.IOException

import eltanor.core.AssetSource

/** Lee los assets de la app; null si no existen. */
class AndroidAssets(private val context: Context) : AssetSource {
    override fun read(path: String): ByteArray? =
        try {
            context.assets.open(path).use { it.readBytes() }
        } catch (e: IOException) {
            null
        }
}
