package eltanor.core

/** Reads asset bytes by path. */
fun interface AssetSource {
    /** Returns bytes or null if missing. */
    fun read(path: String): ByteArray?
}
