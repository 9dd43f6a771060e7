package eltanor.core

/**
 * Deduce el lado (azul/rojo) a partir de los frames del mini mapa: cuenta píxeles rojos
 * saturados a cada lado de la diagonal. Muchos en el cuadrante top-right ⇒ azul
 * (abajo-izquierda); muchos en bottom-left ⇒ rojo.
 */
class SideEstimator {
    private var topRight = 0.0
    private var bottomLeft = 0.0
    private var frames = 0
    /**
     * Every field is read and written only under this lock, so add, side and reset can be called
     * from different threads.
     */
    private val lock = Any()

    /** Descarta lo acumulado. */
    fun reset() {
        synchronized(lock) {
            topRight = 0.0
            bottomLeft = 0.0
            frames = 0
        }
    }

    /**
     * Aporta los píxeles rojos de un frame. [mm] es el mapa recortado, cuadrado; cuenta por
     * cuadrantes de la diagonal c−r: c−r>0 es top-right, c−r<0 bottom-left.
     */
    fun add(mm: RgbImage) {
        synchronized(lock) {
            // Only width is read, so a non-square image would be indexed wrongly.
            val size = mm.width
            var tr = 0
            var bl = 0
            var y = 0
            while (y < size) {
                var x = 0
                while (x < size) {
                    val px = mm.pixels[y * size + x]
                    val r = RgbImage.red(px)
                    val g = RgbImage.green(px)
                    val b = RgbImage.blue(px)
                    if (Hsv.isEnemyRed(r, g, b)) {
                        // Offset from the diagonal as a fraction of the side. Pixels within ±0.25
                        // count for neither corner. Example: size 100, x=80, y=20 gives 0.6, which
                        // counts as top-right.
                        val d = (x - y).toDouble() / size
                        when {
                            d > 0.25 -> tr++
                            d < -0.25 -> bl++
                        }
                    }
                    // Every other column and row is sampled, so counts are about a quarter of the
                    // full-resolution count.
                    x += 2
                }
                y += 2
            }
            // Media acumulada en las primeras 10 muestras; después, media móvil con peso 0.1.
            val alpha = if (frames < 10) 1.0 / (frames + 1) else 0.1
            // For frames 0–9 this gives the exact running mean. Frame 0 uses alpha 1, so the
            // initial zeros drop out.
            topRight = topRight * (1 - alpha) + tr * alpha
            bottomLeft = bottomLeft * (1 - alpha) + bl * alpha
            frames++
        }
    }

    /** El lado estimado, o null si todavía no hay señal fiable (menos de 3 frames o poca señal). */
    fun side(): Side? {
        synchronized(lock) {
            // The 40 is measured on the subsampled counts.
            if (frames < 3 || topRight + bottomLeft < 40.0) return null
            return when {
                // One corner must have at least twice the other. Example: 60 vs 30 gives BLUE; 50
                // vs 30 gives null.
                topRight >= 2.0 * bottomLeft -> Side.BLUE
                bottomLeft >= 2.0 * topRight -> Side.RED
                else -> null // señal mixta
            }
        }
    }
}
