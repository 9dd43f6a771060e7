package eltanor.core

/** Prioridad/estilo de la alerta. */
enum class AlertLevel {
    /**
     * Zone changes use this level. Appearances and missing use WARNING.
     */
    INFO,
    WARNING,
    DANGER,
}
