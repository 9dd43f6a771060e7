/*
 * Stores ARGB pixels row by row and reads them back per channel, either exactly through red, green
 * and blue or smoothly at fractional positions through sampleBilinear. rgb is the inverse packer,
 * and it clamps each channel so computed values can't spill into neighbouring bytes.
 */
package eltanor.core

import kotlin.math.floor

/**
 * Imagen ARGB de [width]×[height]. [pixels] se usa tal cual, sin copiarlo, así que quien
 * lo entrega puede rellenarlo después.
 */
class RgbImage(val width: Int, val height: Int, val pixels: IntArray = IntArray(width * height)) {

    /**
     * Muestra bilineal en (x, y): el píxel i cubre [i, i+1) con su centro en i + 0.5. Fuera de la
     * imagen se toma el borde. Deja r, g, b en out[0..2].
     */
    fun sampleBilinear(x: Double, y: Double, out: DoubleArray) {
        // Subtracting 0.5 moves from pixel edges to pixel centres. x = 0.5 samples pixel 0
        // exactly, and x = 1.0 gives fx 0.5, an even blend of pixels 0 and 1.
        val fx = (x - 0.5).coerceIn(0.0, (width - 1).toDouble())
        val fy = (y - 0.5).coerceIn(0.0, (height - 1).toDouble())
        val x0 = floor(fx).toInt()
        val y0 = floor(fy).toInt()
        // At the last column or row the neighbour is the pixel itself, so no index runs past the
        // edge.
        val x1 = minOf(x0 + 1, width - 1)
        val y1 = minOf(y0 + 1, height - 1)
        val ax = fx - x0
        val ay = fy - y0
        val p00 = pixels[y0 * width + x0]
        val p10 = pixels[y0 * width + x1]
        val p01 = pixels[y1 * width + x0]
        val p11 = pixels[y1 * width + x1]
        for (c in 0..2) {
            // Shifts 16, 8 and 0 pick red, green and blue for c = 0, 1, 2.
            val shift = 16 - 8 * c
            fun ch(p: Int) = ((p shr shift) and 0xFF).toDouble()
            val top = ch(p00) * (1 - ax) + ch(p10) * ax
            val bottom = ch(p01) * (1 - ax) + ch(p11) * ax
            out[c] = top * (1 - ay) + bottom * ay
        }
    }

    companion object {
        fun red(px: Int): Int = (px shr 16) and 0xFF
        fun green(px: Int): Int = (px shr 8) and 0xFF
        fun blue(px: Int): Int = px and 0xFF

        /** ARGB opaco; cada canal se recorta a 0..255. */
        fun rgb(r: Int, g: Int, b: Int): Int =
            (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    }
}
