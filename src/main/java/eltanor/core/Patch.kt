/*
 * Builds fixed-size colour descriptors of circular regions and compares them. extract maps a
 * square of side 2·radius around a centre onto a 24x24 grid and keeps only the cells inside the
 * inscribed circle (maskIdx, computed once). It averages several bilinear samples per cell and
 * then normalizes each channel to zero mean and unit norm. Because every patch from extract uses
 * the same mask, zncc can reduce to a per-channel dot product averaged over three channels.
 */
package eltanor.core

import kotlin.math.ceil
import kotlin.math.sqrt

/** Parche RGB 24x24 dentro de una máscara circular; cada canal con media cero y norma unitaria. */
class Patch(val channels: Array<FloatArray>) {

    /** Correlación cruzada normalizada media de los tres canales (~[-1,1]). */
    fun zncc(o: Patch): Double {
        var sum = 0.0
        for (c in 0 until 3) {
            val a = channels[c]
            val b = o.channels[c]
            var dot = 0.0
            for (k in a.indices) dot += (a[k] * b[k]).toDouble()
            sum += dot
        }
        // Each channel has unit norm, so its dot product is a correlation in [-1,1]. A uniform
        // channel zeroed by normalize adds 0 and pulls the mean toward zero.
        return sum / 3.0
    }

    companion object {
        private const val PATCH_SIZE = 24

        /** Índices de los píxeles del parche que caen dentro del círculo inscrito. */
        private val maskIdx: IntArray by lazy {
            val list = ArrayList<Int>()
            for (py in 0 until PATCH_SIZE) for (px in 0 until PATCH_SIZE) {
                // Cell centres are mapped to [-1,1]. For example, cell 0 gives (0.5/24)*2-1 ≈
                // -0.958, so corner cells fall outside the unit circle.
                val dx = (px + 0.5) / PATCH_SIZE * 2 - 1
                val dy = (py + 0.5) / PATCH_SIZE * 2 - 1
                if (dx * dx + dy * dy <= 1.0) list.add(py * PATCH_SIZE + px)
            }
            list.toIntArray()
        }

        fun extract(img: RgbImage, cx: Double, cy: Double, radius: Double): Patch {
            val side = 2 * radius
            val step = side / PATCH_SIZE
            // The samples per axis follow how many source pixels a cell spans. Radius 30 gives
            // step 2.5 and ss 3, so each cell takes 9 samples, clamped to between 4 and 36.
            val ss = ceil(step).toInt().coerceIn(2, 6)
            val acc = Array(3) { FloatArray(maskIdx.size) }
            val tmp = DoubleArray(3)
            for (k in maskIdx.indices) {
                val px = maskIdx[k] % PATCH_SIZE
                val py = maskIdx[k] / PATCH_SIZE
                var r = 0.0; var g = 0.0; var b = 0.0
                for (sy in 0 until ss) for (sx in 0 until ss) {
                    img.sampleBilinear(cx - radius + (px + (sx + 0.5) / ss) * step, cy - radius + (py + (sy + 0.5) / ss) * step, tmp)
                    r += tmp[0]; g += tmp[1]; b += tmp[2]
                }
                val n = (ss * ss).toDouble()
                acc[0][k] = (r / n).toFloat()
                acc[1][k] = (g / n).toFloat()
                acc[2][k] = (b / n).toFloat()
            }
            for (c in 0..2) normalize(acc[c])
            return Patch(acc)
        }

        private fun normalize(a: FloatArray) {
            var mean = 0.0
            for (v in a) mean += v
            mean /= a.size
            var energy = 0.0
            for (i in a.indices) {
                val d = a[i] - mean
                a[i] = d.toFloat()
                energy += d * d
            }
            val norm = sqrt(energy)
            if (norm < 1e-6) {
                a.fill(0f) // parche uniforme: sin textura no casa
                return
            }
            for (i in a.indices) a[i] = (a[i] / norm).toFloat()
        }
    }
}
