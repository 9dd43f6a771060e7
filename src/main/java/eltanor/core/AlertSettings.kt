package eltanor.core

/**
 * Calibración del detector.
 */
data class AlertSettings(
    val role: Role = Role.MID,
    /** null = bando todavía no detectado/decidido; el motor usará el detectado. */
    val side: Side? = null,
    val announceZoneChanges: Boolean = true,
    val announceMissing: Boolean = false,
    /** Radio normalizado para considerar "muy cerca de tu lane". */
    val dangerRadius: Double = 0.13,
    /** Radio normalizado para considerar "se está acercando" a tu lane. */
    val approachRadius: Double = 0.30,
)
