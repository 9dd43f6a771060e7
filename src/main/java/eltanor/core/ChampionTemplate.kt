package eltanor.core

/**
 * Plantilla de reconocimiento de un campeón: variantes de parche extraídas del
 * centro de su ícono a distintos radios (zooms).
 */
class ChampionTemplate private constructor(val championId: String, internal val variants: List<Patch>) {
    companion object {
        // Fracciones del radio del círculo inscrito del ícono; una variante por zoom.
        val DEFAULT_ZOOMS = doubleArrayOf(0.66, 0.74, 0.82)

        /** Construye la plantilla de un campeón a partir de su [icon]. */
        fun fromIcon(championId: String, icon: RgbImage, zooms: DoubleArray = DEFAULT_ZOOMS): ChampionTemplate {
            val cx = icon.width / 2.0
            val cy = icon.height / 2.0
            // Half of the smaller side. For a 120x120 icon this is 60, and the default zooms give
            // radii 39.6, 44.4 and 49.2.
            val inscribedRadius = minOf(icon.width, icon.height) / 2.0
            val variants = zooms.map { z -> Patch.extract(icon, cx, cy, z * inscribedRadius) }
            return ChampionTemplate(championId, variants)
        }
    }
}
