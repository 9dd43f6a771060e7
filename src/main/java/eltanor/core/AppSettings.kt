/*
 * Holds the user's settings as an immutable value and converts them to and from a flat string map
 * for storage. toMap writes every field as text, and fromMap reads it back field by field with
 * per-field fallbacks. alertSettings passes on only the alert-related subset.
 */
package eltanor.core

data class AppSettings(
    val championId: String? = null,
    val championName: String? = null,
    val role: Role = Role.MID,
    val side: Side? = null,
    val sensitivity: Sensitivity = Sensitivity.NORMAL,
    val voice: Boolean = true,
    val sounds: Boolean = true,
    val vibrate: Boolean = true,
    val announceZoneChanges: Boolean = true,
    val announceMissing: Boolean = false,
    val quad: Quad? = null,
    val fps: Int = 5,
) {
    /**
     * Arguments are positional, so their order must match the AlertSettings constructor.
     */
    fun alertSettings() = AlertSettings(
        role,
        side,
        announceZoneChanges,
        announceMissing,
    )

    fun toMap(): Map<String, String> = buildMap {
        championId?.let { put("championId", it) }
        championName?.let { put("championName", it) }
        put("role", role.name)
        // A null side is stored as "AUTO". On reading, any name that Side.valueOf rejects becomes
        // null again.
        put("side", side?.name ?: "AUTO")
        put("sensitivity", sensitivity.name)
        put("voice", voice.toString())
        put("sounds", sounds.toString())
        put("vibrate", vibrate.toString())
        put("announceZoneChanges", announceZoneChanges.toString())
        put("announceMissing", announceMissing.toString())
        // Written only when present. On reading, fromMap hands it to Quad.parse.
        quad?.let { put("quad", it.serialize()) }
        put("fps", fps.toString())
    }

    companion object {
        fun fromMap(m: Map<String, String>): AppSettings {
            // This default instance supplies each fallback value below.
            val d = AppSettings()
            // Bad input never throws. Unknown enum names and booleans other than exactly "true" or
            // "false" fall back to the defaults, and so does a non-numeric fps. An fps of "30" is
            // clamped to 15, and "0" to 1. Blank champion strings, a missing or unparsable quad,
            // and an unreadable side become null.
            return AppSettings(
                championId = m["championId"]?.takeIf { it.isNotBlank() },
                championName = m["championName"]?.takeIf { it.isNotBlank() },
                role = m["role"]?.let { runCatching { Role.valueOf(it) }.getOrNull() } ?: d.role,
                side = m["side"]?.let { runCatching { Side.valueOf(it) }.getOrNull() },
                sensitivity = m["sensitivity"]?.let { runCatching { Sensitivity.valueOf(it) }.getOrNull() } ?: d.sensitivity,
                voice = m["voice"]?.toBooleanStrictOrNull() ?: d.voice,
                sounds = m["sounds"]?.toBooleanStrictOrNull() ?: d.sounds,
                vibrate = m["vibrate"]?.toBooleanStrictOrNull() ?: d.vibrate,
                announceZoneChanges = m["announceZoneChanges"]?.toBooleanStrictOrNull() ?: d.announceZoneChanges,
                announceMissing = m["announceMissing"]?.toBooleanStrictOrNull() ?: d.announceMissing,
                quad = runCatching { Quad.parse(m["quad"]) }.getOrNull(),
                fps = m["fps"]?.toIntOrNull()?.coerceIn(1, 15) ?: d.fps,
            )
        }
    }
}
