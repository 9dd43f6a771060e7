/*
 * Runs the live minimap watch. Back-camera preview frames are throttled to settings.fps, converted
 * from NV21 to RGB on one background thread and handed with the saved quad to the
 * GankAlertSession. Results come back on the UI thread, where alerts are spoken and shown and
 * enemy positions are drawn. The busy flag links onPreviewFrame to the worker so at most one frame
 * is in flight. The overlay edits the quad in normalized view coordinates, and releasing a drag
 * persists it through Prefs and pushes it to the session for the next frame.
 */
package cl.eltanor.alert

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.hypot

import eltanor.core.AppSettings
import eltanor.core.ChampionTemplate
import eltanor.core.FrameRotation
import eltanor.core.FrameUpdate
import eltanor.core.GankAlertSession
import eltanor.core.Homography
import eltanor.core.Point
import eltanor.core.Quad
import eltanor.core.RgbImage
import eltanor.core.SpanishMessages

/**
 * Monitor de cámara: cada cuadro (a lo sumo `fps` por segundo) se endereza, se recorta por las
 * esquinas del minimapa y se analiza; las alertas se anuncian y se muestran. Las esquinas se
 * arrastran sobre la vista previa y se guardan.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: la API que entrega cuadros NV21 sin androidx.
class MonitorActivity : ComponentActivity(), Camera.PreviewCallback, SurfaceHolder.Callback {

    /** One analysis at a time, off the UI thread; a frame that arrives meanwhile is dropped. */
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * Set by onPreviewFrame when it hands off a frame. It is cleared on the UI thread only after
     * the result has been shown, so frames that arrive in between are dropped rather than queued.
     */
    private val busy = AtomicBoolean(false)
    private lateinit var settings: AppSettings
    private lateinit var session: GankAlertSession
    /**
     * Nullable because onCreate can finish before creating it; onDestroy still runs then and must
     * not touch it.
     */
    private var player: AlertPlayer? = null
    private var camera: Camera? = null
    /**
     * Set once a camera opens; onPreviewFrame ignores every frame until then.
     */
    private var rotation: FrameRotation? = null
    /**
     * Starts far in the past so the very first frame passes the fps throttle.
     */
    private var lastFrameMs = -1_000_000L

    private lateinit var preview: SurfaceView
    private lateinit var overlay: Overlay
    private lateinit var status: TextView
    private lateinit var lastAlert: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.BG
        settings = Prefs.load(this)
        val bmp = BitmapFactory.decodeFile(Prefs.junglerIconFile(this).absolutePath)
        val id = settings.championId
        // Both the saved icon file and a chosen champion are required; without either the screen
        // closes at once and none of the views below are built.
        if (bmp == null || id == null) {
            finish()
            return
        }
        val icon = RgbImage(bmp.width, bmp.height)
        // Copies the bitmap's ARGB ints straight into the image's own pixel array, which RgbImage
        // uses as is, so the icon is filled after construction.
        bmp.getPixels(icon.pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        session = GankAlertSession(settings, ChampionTemplate.fromIcon(id, icon))
        // The status callback is empty: speech readiness is not shown on this screen.
        player = AlertPlayer(this) {}.apply {
            setVoice(settings.voice)
            setSounds(settings.sounds)
            setVibrate(settings.vibrate)
        }

        preview = SurfaceView(this).apply { holder.addCallback(this@MonitorActivity) }
        overlay = Overlay(this)
        status = Ui.text(this, "Buscando al jungla…", 14f)
        lastAlert = Ui.text(this, "Arrastra las esquinas hasta encuadrar el minimapa.", 16f, bold = true)
        val info = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
            val p = Ui.dp(this@MonitorActivity, 12)
            setPadding(p, p, p, p)
            addView(lastAlert)
            addView(status)
        }
        val frame = FrameLayout(this).apply {
            addView(preview)
            addView(this@MonitorActivity.overlay)
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Ui.BG)
                // Height 0 with weight 1 gives the camera frame all the height left after the info
                // panel.
                addView(frame, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight = 1f))
                addView(info)
                Ui.padForSystemBars(this)
            },
        )
        // Without permission the camera opens from onRequestPermissionsResult instead of from
        // onResume.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onResume() {
        super.onResume()
        // openCamera returns early when a camera is already open, so the grant callback and the
        // following resume never open it twice.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onPause() {
        // Closing before super.onPause releases the camera whenever the screen leaves the
        // foreground; onResume opens it again.
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        // Work already submitted still runs; new submissions are refused after this.
        bg.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_REQUEST) return
        // An empty result array, as when the request is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            status.text = "Sin permiso de cámara: no se puede mirar el minimapa."
        }
    }

    // ---------------------------------------------------------------- cámara

    private fun openCamera() {
        if (camera != null) return
        val info = Camera.CameraInfo()
        // getCameraInfo refills the shared info for each id, and firstOrNull stops at the first
        // back camera, so afterwards info describes the chosen camera.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        }
        // Camera.open can throw, for example when the camera is already in use; that case is
        // handled like having no back camera.
        val cam = id?.let { runCatching { Camera.open(it) }.getOrNull() }
        if (cam == null) {
            status.text = "No hay cámara trasera disponible."
            return
        }
        // The display's turn in degrees. With a sensor orientation of 90 and ROTATION_90, degrees
        // below is (90 − 90 + 360) % 360 = 0; at ROTATION_0 it is 90.
        val display = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Back camera: the sensor's orientation less the display's turn gives raw → upright.
        val degrees = (info.orientation - display + 360) % 360
        val size = cam.parameters.previewSize
        // Built from the raw preview size, since frames arrive in the sensor's own orientation;
        // the same degrees turn the on-screen preview upright.
        rotation = FrameRotation(size.width, size.height, degrees)
        cam.setDisplayOrientation(degrees)
        // setPreviewDisplay throws while the surface isn't ready. surfaceCreated attaches it
        // again, so whichever of the two happens last connects the preview.
        runCatching { cam.setPreviewDisplay(preview.holder) }
        cam.setPreviewCallback(this)
        cam.startPreview()
        camera = cam
    }

    private fun closeCamera() {
        camera?.apply {
            // The callback is removed first so no frame reaches onPreviewFrame once the camera is
            // stopped and released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        runCatching { camera?.setPreviewDisplay(holder) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        val rot = rotation ?: return
        val now = SystemClock.uptimeMillis()
        // A frame passes only if it has data, at least 1000/fps ms have passed since the last
        // accepted one (fps 5 means 200 ms) and no analysis is in flight. compareAndSet claims the
        // busy flag in the same step.
        if (data == null || now - lastFrameMs < 1000L / settings.fps || !busy.compareAndSet(false, true)) return
        // Only accepted frames move the clock, so dropped ones don't delay the next.
        lastFrameMs = now
        // The quad is saved relative to the upright preview, while nv21ToRgb keeps the raw
        // buffer's orientation, so it is passed through rot first; with no saved quad, null goes
        // to the session.
        val quad = settings.quad?.let { rot.normalizedUprightQuadToRaw(it) }
        bg.execute {
            // runCatching keeps an exception in processing inside the worker; that frame is simply
            // not shown, and busy is still cleared below.
            val update = runCatching { session.process(nv21ToRgb(data, rot.rawWidth, rot.rawHeight), now, quad) }
            runOnUiThread {
                update.onSuccess { show(it) }
                // Cleared only after show, so the next analysis never overlaps the display of the
                // previous result.
                busy.set(false)
            }
        }
    }

    private fun show(update: FrameUpdate) {
        for (alert in update.alerts) {
            // Alerts play in order. Speech uses QUEUE_FLUSH, so a later alert in the same update
            // cuts off the earlier one's voice, and the label ends up showing the last text.
            player?.play(alert.level, alert.text)
            lastAlert.text = alert.text
        }
        val st = update.status
        // With no zone, the line shows only visibility and side.
        val zone = st.zone?.let { " · " + SpanishMessages.zone(it, update.side) } ?: ""
        status.text = (if (st.visible) "Jungla a la vista" else "Jungla no visible") + zone +
            " · Lado: " + SpanishMessages.sideLabel(update.side)
        // Icon centres become fractions of the canonical minimap's size, the unit square that
        // Overlay maps onto the quad; an icon at (50, 25) in a 100×100 minimap becomes (0.5,
        // 0.25).
        overlay.enemies = update.analysis.enemies.map { Point(it.icon.x / update.analysis.minimap.width, it.icon.y / update.analysis.minimap.height) }
        overlay.invalidate()
    }

    /** Guarda el quad (normalizado a la vista previa derecha) y lo pasa a la sesión. */
    private fun saveQuad(q: Quad) {
        // settings is replaced, not mutated, so onPreviewFrame reads the new quad from the next
        // frame on.
        settings = settings.copy(quad = q)
        Prefs.save(this, settings)
        session.applySettings(settings)
    }

    // ---------------------------------------------------------------- esquinas

    /** Dibuja el quad y los enemigos sobre la vista previa; arrastrar mueve la esquina más cercana. */
    private inner class Overlay(context: Context) : View(context) {
        /**
         * Enemy centres in unit-square minimap coordinates, set by show on the UI thread.
         */
        var enemies: List<Point> = emptyList()
        /**
         * Index 0..3 of the corner being dragged; it only matters while corners is non-null.
         */
        private var dragged = -1
        /**
         * The live copy of the quad during a drag; null when no finger is down, so quad() falls
         * back to the saved one.
         */
        private var corners: MutableList<Point>? = null
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Ui.GREEN
            style = Paint.Style.STROKE
            strokeWidth = Ui.dp(context, 3).toFloat()
        }
        private val ring = Paint(line).apply { color = Color.YELLOW }

        /**
         * While dragging, the live corners win; otherwise the saved quad, and failing that the
         * whole view as a unit rectangle.
         */
        private fun quad(): Quad = corners?.let { Quad(it[0], it[1], it[2], it[3]) }
            ?: settings.quad ?: Quad.rect(0.0, 0.0, 1.0, 1.0)

        override fun onDraw(canvas: Canvas) {
            val q = quad()
            val c = q.corners
            for (i in 0 until 4) {
                val a = c[i]
                // The modulo closes the outline by joining the last corner back to the first.
                val b = c[(i + 1) % 4]
                canvas.drawLine((a.x * width).toFloat(), (a.y * height).toFloat(), (b.x * width).toFloat(), (b.y * height).toFloat(), line)
            }
            // Maps unit-square points onto the quad, so an enemy at (0.5, 0.5) is drawn where the
            // quad's diagonals cross, then scaled to view pixels.
            val toView = Homography.unitSquareTo(q)
            for (e in enemies) {
                val p = toView.map(e.x, e.y)
                canvas.drawCircle((p.x * width).toFloat(), (p.y * height).toFloat(), Ui.dp(context, 10).toFloat(), ring)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Touch positions are normalized to the view and clamped to 0..1, so a dragged corner
            // can't leave the preview.
            val p = Point((event.x / width).toDouble().coerceIn(0.0, 1.0), (event.y / height).toDouble().coerceIn(0.0, 1.0))
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val c = quad().corners.toMutableList()
                    corners = c
                    // The nearest of the four corners by straight-line distance is grabbed; the
                    // list always has four entries, so the fallback -1 is never taken.
                    dragged = c.indices.minByOrNull { hypot(c[it].x - p.x, c[it].y - p.y) } ?: -1
                }
                // A move with no preceding down finds corners null and does nothing.
                MotionEvent.ACTION_MOVE -> corners?.set(dragged, p)
                MotionEvent.ACTION_UP -> {
                    corners?.set(dragged, p)
                    // quad() still reads the live corners here, so the dropped position is what
                    // gets saved before corners is cleared.
                    saveQuad(quad())
                    corners = null
                }
            }
            // Returning true keeps delivering the rest of the gesture after ACTION_DOWN.
            invalidate()
            return true
        }
    }

    companion object {
        private const val CAMERA_REQUEST = 1

        /** NV21 (Y, luego V/U intercalados a media resolución) → ARGB, en la orientación del buffer. */
        fun nv21ToRgb(data: ByteArray, w: Int, h: Int): RgbImage {
            val img = RgbImage(w, h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val luma = data[y * w + x].toInt() and 0xFF
                    // Chroma row y/2 and the even column x and ~1 make one V,U pair serve each 2×2
                    // block, V first. For w=4, h=2 and pixel (3, 1), luma sits at 7 and the pair
                    // at 8 + 0 + 2 = 10, so V is data[10] and U is data[11].
                    val uv = w * h + (y / 2) * w + (x and 1.inv())
                    // Bytes are read as unsigned, and chroma is centred on zero, so 128 means no
                    // colour.
                    val v = (data[uv].toInt() and 0xFF) - 128
                    val u = (data[uv + 1].toInt() and 0xFF) - 128
                    // Full-range BT.601 coefficients. rgb clamps any overshoot: luma 200 with v
                    // 100 gives red 340, which is stored as 255.
                    img.pixels[y * w + x] = RgbImage.rgb(
                        (luma + 1.402 * v).toInt(),
                        (luma - 0.344 * u - 0.714 * v).toInt(),
                        (luma + 1.772 * u).toInt(),
                    )
                }
            }
            return img
        }
    }
}
