package eltanor.core

/** Una alerta del motor: tipo, nivel, texto para el usuario, zona e instante (ms). */
data class Alert(val kind: AlertKind, val level: AlertLevel, val text: String, val zone: Zone?, val timeMs: Long)
