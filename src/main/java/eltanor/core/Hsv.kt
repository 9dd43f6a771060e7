package eltanor.core

import kotlin.math.max
import kotlin.math.min

/** Conversión RGB→HSV y rangos de matiz. */
internal object Hsv {
    /** Matiz en grados [0,360). -1 si no está definido (escala de grises). */
    fun hue(r: Int, g: Int, b: Int): Float {
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        // Grey pixels have no hue. -1 lies outside [0,360), so hueInRange rejects it.
        if (d == 0) return -1f
        val h = when (mx) {
            r -> 60f * ((g - b).toFloat() / d)
            g -> 60f * ((b - r).toFloat() / d) + 120f
            else -> 60f * ((r - g).toFloat() / d) + 240f
        }
        // The red-max branch can go negative: r=255,g=0,b=128 gives about -30, which maps to about
        // 330.
        return if (h < 0f) h + 360f else h
    }

    fun saturation(r: Int, g: Int, b: Int): Float {
        val mx = max(r, max(g, b))
        return if (mx == 0) 0f else (mx - min(r, min(g, b))).toFloat() / mx
    }

    fun value(r: Int, g: Int, b: Int): Float = max(r, max(g, b)) / 255f

    /** Rojo saturado de los enemigos: el de sus anillos en el minimapa. */
    fun isEnemyRed(r: Int, g: Int, b: Int): Boolean =
        value(r, g, b) >= 0.4f && saturation(r, g, b) >= 0.5f && hueInRange(hue(r, g, b), 345f, 15f)

    /** ¿Cae el matiz dentro de [from°, to°]? Admite rangos que cruzan 0°/360°. */
    fun hueInRange(hue: Float, from: Float, to: Float): Boolean {
        if (hue < 0f) return false
        // Bounds are moved into [0,360), negatives included: -20 becomes 340.
        val a = ((from % 360f) + 360f) % 360f
        val b = ((to % 360f) + 360f) % 360f
        // from > to means the range wraps: 340..20 accepts 350 and 10.
        return if (a <= b) hue in a..b else hue >= a || hue <= b
    }
}
