package eltanor.core

/**
 * Rotación entre el frame crudo del buffer y el frame derecho (upright) del
 * usuario. Solo se admiten rotaciones de 0, 90, 180 y 270 grados.
 */
class FrameRotation(
    val rawWidth: Int,
    val rawHeight: Int,
    val degrees: Int,
) {
    init {
        require(degrees in setOf(0, 90, 180, 270)) { "Rotación no soportada: $degrees" }
    }

    /**
     * Quarter turns swap width and height. A raw 1080x1920 frame at 90 degrees is 1920x1080
     * upright.
     */
    val uprightWidth: Int get() = if (degrees % 180 == 0) rawWidth else rawHeight
    val uprightHeight: Int get() = if (degrees % 180 == 0) rawHeight else rawWidth

    /** Coordenada upright → coordenada del crudo. */
    fun uprightToRaw(xu: Double, yu: Double): Point = when (degrees) {
        0 -> Point(xu, yu)
        // With raw 1080x1920 at 90 degrees, upright (0,0) maps to raw (0,1920), and rawToUpright
        // maps it back.
        90 -> Point(yu, rawHeight - xu)
        180 -> Point(rawWidth - xu, rawHeight - yu)
        else -> Point(rawWidth - yu, xu) // 270
    }

    /** Crudo → upright, inversa de [uprightToRaw]. */
    fun rawToUpright(x: Double, y: Double): Point = when (degrees) {
        0 -> Point(x, y)
        90 -> Point(rawHeight - y, x)
        180 -> Point(rawWidth - x, rawHeight - y)
        else -> Point(y, rawWidth - x) // 270
    }

    /** Quad upright normalizado [0,1] → quad en coordenadas del crudo. */
    fun normalizedUprightQuadToRaw(q: Quad): Quad {
        // The quad is normalized in the upright frame, so it is scaled by the upright size before
        // rotating.
        fun toRaw(p: Point): Point = uprightToRaw(p.x * uprightWidth, p.y * uprightHeight)
        return Quad(toRaw(q.tl), toRaw(q.tr), toRaw(q.br), toRaw(q.bl))
    }
}
