package eltanor.core

/** Tipo de alerta generada. */
enum class AlertKind {
    APPEARED,
    ZONE_CHANGE,
    DANGER,
    /**
     * Jungler closing on the lane before reaching the danger radius.
     */
    GANK,
    INVADE,
    MISSING,
}
