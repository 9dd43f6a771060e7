package eltanor.core

/** Una alerta ya mapeada a texto/nivel, lista para renderizar. */
class EngineAlert(val text: String, val level: String, val kind: String)
