package eltanor.core

/** Un campeón del catálogo: [id] para archivos y URLs, [name] para mostrar. */
data class Champion(val id: String, val name: String)
