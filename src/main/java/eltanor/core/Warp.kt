package eltanor.core

import kotlin.math.roundToInt

/**
 * Rectifica el mini mapa a un cuadrado derecho.
 */
object Warp {

    /**
     * Remuestrea [frame] a un cuadrado de [size] px ajustado al [quad], con supermuestreo
     * k×k (k entre 1 y 2) escogido según el tamaño del mapa. [reuse] es un buffer opcional
     * para no asignar uno nuevo. Por píxel de salida hace interpolación bilineal en el frame.
     */
    fun toSquare(frame: RgbImage, quad: Quad, size: Int, reuse: RgbImage? = null): RgbImage {
        // The buffer is reused only on an exact size match; otherwise a new image is returned, so
        // callers must use the result.
        val out = if (reuse != null && reuse.width == size && reuse.height == size) {
            reuse
        } else {
            RgbImage(size, size)
        }

        val h = Homography.unitSquareTo(quad)
        val m = h.m // 3×3 por filas
        val pitch = quad.meanSide / size // píxeles fuente por píxel de salida
        // Example: meanSide 300 and size 150 give pitch 2, so k=2 and 4 samples per pixel. A pitch
        // below 1.5 gives k=1.
        val k = pitch.roundToInt().coerceIn(1, 2)
        val inv = 1.0 / size
        val kInv = 1.0 / k

        // Buffer reutilizado para no asignar por píxel en el bucle caliente.
        val sample = DoubleArray(3)
        val n = k * k
        for (oy in 0 until size) {
            for (ox in 0 until size) {
                var sr = 0.0
                var sg = 0.0
                var sb = 0.0
                for (sy in 0 until k) {
                    // Samples sit at sub-cell centres, so k=1 samples the exact pixel centre.
                    val v = (oy + (sy + 0.5) * kInv) * inv
                    for (sx in 0 until k) {
                        val u = (ox + (sx + 0.5) * kInv) * inv
                        // Transformación proyectiva homogénea del punto unitario al cuadrilátero.
                        val w = m[6] * u + m[7] * v + m[8]
                        val sxF = (m[0] * u + m[1] * v + m[2]) / w
                        val syF = (m[3] * u + m[4] * v + m[5]) / w
                        frame.sampleBilinear(sxF, syF, sample)
                        sr += sample[0]
                        sg += sample[1]
                        sb += sample[2]
                    }
                }
                // Each channel is the mean of the n samples, rounded to an integer.
                out.pixels[oy * size + ox] =
                    RgbImage.rgb((sr / n).roundToInt(), (sg / n).roundToInt(), (sb / n).roundToInt())
            }
        }
        return out
    }
}
