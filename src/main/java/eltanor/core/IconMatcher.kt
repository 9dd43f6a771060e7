package eltanor.core

/**
 * Compara el parche de un anillo detectado en el minimapa con la plantilla
 * del campeón objetivo.
 */
class IconMatcher {

    /**
     * Mejor ZNCC (−1..1) entre el parche del anillo y cualquiera de las
     * variantes de color de la plantilla, sobre una grilla 3x3 de
     * sub-desplazamientos.
     */
    fun score(minimap: RgbImage, icon: EnemyIcon, template: ChampionTemplate): Double {
        val rf = icon.radius * FACE_FRACTION
        // Shifts are one twelfth of the face radius on each axis.
        val step = rf / 12.0
        // -1 is the lowest possible ZNCC, so any variant score replaces it.
        var best = -1.0

        val base = Patch.extract(minimap, icon.x, icon.y, rf)
        for (v in template.variants) best = maxOf(best, base.zncc(v))
        // A weak centred match skips the eight shifted extractions. With no variants this returns
        // -1.
        if (best < EARLY_REJECT) return best

        for (oy in -1..1) {
            for (ox in -1..1) {
                // The centre was already scored above.
                if (ox == 0 && oy == 0) continue
                val p = Patch.extract(minimap, icon.x + ox * step, icon.y + oy * step, rf)
                for (v in template.variants) {
                    val z = p.zncc(v)
                    if (z > best) best = z
                }
            }
        }
        return best
    }

    companion object {
        /** Fracción del radio del anillo que ocupa el rostro. */
        const val FACE_FRACTION = 0.78
        const val PATCH = 24
        /** Corte rápido antes de probar los desplazamientos. */
        private const val EARLY_REJECT = 0.15
    }
}
