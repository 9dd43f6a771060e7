/*
 * Draws the synthetic images the tests run on. face builds a smooth coloured icon from a seed;
 * minimap paints plain ground and places faces inside red rings; framed scales a minimap into a
 * grey, camera-sized frame at an offset. All three sample with RgbImage's bilinear lookup into a
 * three-channel scratch array.
 */
package eltanor.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Minimaps drawn for the tests: dark green ground, faces inside red rings. */
object Minimaps {
    val GROUND = RgbImage.rgb(18, 58, 30)
    val RED = RgbImage.rgb(225, 30, 35)

    /** A smooth textured face; the red channel stays low so nothing in it reads as ring red. */
    fun face(seed: Int, size: Int = 64): RgbImage = RgbImage(size, size).apply {
        for (y in 0 until size) for (x in 0 until size) {
            val u = x.toDouble() / size
            val v = y.toDouble() / size
            pixels[y * size + x] = RgbImage.rgb(
                (90 + 50 * sin(2 * PI * (u + v) + seed)).toInt(),
                (150 + 90 * sin(2 * PI * (1.3 * u) + 2.0 * seed)).toInt(),
                (150 + 90 * cos(2 * PI * (1.1 * v - 0.4 * u) + 3.0 * seed)).toInt(),
            )
        }
    }

    /** A [size]² minimap with each face inside a red ring of radius [r] at its centre (cx, cy). */
    fun minimap(vararg icons: Triple<Double, Double, RgbImage>, size: Int = 320, r: Double = 13.0): RgbImage {
        val img = RgbImage(size, size)
        img.pixels.fill(GROUND)
        // Icons are drawn in order, so a later icon overwrites an earlier one where they overlap.
        for ((cx, cy, face) in icons) {
            val tmp = DoubleArray(3)
            for (y in 0 until size) for (x in 0 until size) {
                val d = hypot(x + 0.5 - cx, y + 0.5 - cy)
                img.pixels[y * size + x] = when {
                    // With r = 13, the face fills the area within 11.5 pixels of the centre and
                    // the ring is the band from 11.5 to 14.5.
                    d <= r - 1.5 -> {
                        // The icon's inscribed circle fills the ring, as the game draws it.
                        face.sampleBilinear(
                            (x + 0.5 - cx) / r * face.width / 2 + face.width / 2,
                            (y + 0.5 - cy) / r * face.height / 2 + face.height / 2,
                            tmp,
                        )
                        RgbImage.rgb(tmp[0].toInt(), tmp[1].toInt(), tmp[2].toInt())
                    }
                    d <= r + 1.5 -> RED
                    else -> img.pixels[y * size + x]
                }
            }
        }
        return img
    }

    /** [mm] drawn into a larger frame at the given quad (axis-aligned here, [scale] px a map px). */
    fun framed(mm: RgbImage, width: Int, height: Int, x0: Int, y0: Int, scale: Double): RgbImage {
        val frame = RgbImage(width, height)
        frame.pixels.fill(RgbImage.rgb(40, 40, 45))
        val tmp = DoubleArray(3)
        // The square must fit inside the frame, with x0 + side ≤ width and y0 + side ≤ height; at
        // scale 1.5, a 320-pixel map becomes 480 pixels.
        val side = (mm.width * scale).toInt()
        for (y in 0 until side) for (x in 0 until side) {
            // Dividing by scale samples the map at the centre of each frame pixel.
            mm.sampleBilinear((x + 0.5) / scale, (y + 0.5) / scale, tmp)
            frame.pixels[(y0 + y) * width + x0 + x] = RgbImage.rgb(tmp[0].toInt(), tmp[1].toInt(), tmp[2].toInt())
        }
        return frame
    }
}
